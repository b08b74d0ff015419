// Stand-in for scalismo-faces scalismo.faces.render buffers: RenderBuffer (target of the rasteriser), ZBuffer
// (depth test, smaller z wins), PlainRenderBuffer (last write wins) and BlendingBuffer (alpha "over" compositing).
// Writes outside the buffer are ignored; update is synchronized (callers draw from parallel threads).
package scalismo.faces.render

import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage

/**
 * Buffers share one row-major pixel store: ZBuffer keeps the smallest-z write, PlainRenderBuffer
 * the last, BlendingBuffer composites over; off-buffer writes are dropped.
 */
trait RenderBuffer[A] {
  def width: Int
  def height: Int
  def update(x: Int, y: Int, z: Double, v: A): Unit
  def toImage: PixelImage[A]
  def isDefinedAt(x: Int, y: Int): Boolean
}

object RenderBuffer {
  /** Row-major pixel storage shared by the buffers below. */
  private[render] class Pixels[A](width: Int, height: Int, clearColor: A) {
    private val data = Array.fill[Any](width * height)(clearColor)
    def apply(x: Int, y: Int): A = data(y * width + x).asInstanceOf[A]
    def update(x: Int, y: Int, v: A): Unit = data(y * width + x) = v
    def inside(x: Int, y: Int): Boolean = x >= 0 && y >= 0 && x < width && y < height
    /**
     * Takes the writers' lock and copies, so later draws leave the returned image unchanged.
     */
    def toImage: PixelImage[A] = synchronized {
      val copy = data.clone()
      PixelImage(width, height, (x: Int, y: Int) => copy(y * width + x).asInstanceOf[A])
    }
  }
}

case class ZBuffer[A](width: Int, height: Int, clearColor: A) extends RenderBuffer[A] {
  private val px = new RenderBuffer.Pixels(width, height, clearColor)
  private val depth = Array.fill(width * height)(Double.PositiveInfinity)
  def isDefinedAt(x: Int, y: Int): Boolean = px.inside(x, y)
  def update(x: Int, y: Int, z: Double, v: A): Unit =
    if (px.inside(x, y)) px.synchronized { if (z < depth(y * width + x)) { depth(y * width + x) = z; px(x, y) = v } }
  def toImage: PixelImage[A] = px.toImage
}

class PlainRenderBuffer[A](val width: Int, val height: Int, clearColor: A) extends RenderBuffer[A] {
  private val px = new RenderBuffer.Pixels(width, height, clearColor)
  def isDefinedAt(x: Int, y: Int): Boolean = px.inside(x, y)
  def update(x: Int, y: Int, z: Double, v: A): Unit = if (px.inside(x, y)) px.synchronized { px(x, y) = v }
  def toImage: PixelImage[A] = px.toImage
}

class BlendingBuffer(val width: Int, val height: Int, clearColor: RGBA) extends RenderBuffer[RGBA] {
  private val px = new RenderBuffer.Pixels(width, height, clearColor)
  def isDefinedAt(x: Int, y: Int): Boolean = px.inside(x, y)
  def update(x: Int, y: Int, z: Double, v: RGBA): Unit = if (px.inside(x, y)) px.synchronized {
    val o = px(x, y)
    px(x, y) = RGBA(v.toRGB * v.a + o.toRGB * (1 - v.a), v.a + o.a * (1 - v.a))
  }
  def toImage: PixelImage[RGBA] = px.toImage
}
