// Stand-in for scalismo-faces scalismo.faces.landmarks: named 2D/3D landmarks with visibility, and drawing them.
package scalismo.faces.landmarks

import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.geometry.{Point, _2D, _3D}

case class TLMSLandmark2D(id: String, point: Point[_2D], visible: Boolean)

case class TLMSLandmark3D(id: String, point: Point[_3D], visible: Boolean)

object LandmarksDrawer {
  /** Each landmark as a filled square of side `size` pixels centred on its point. */
  def drawLandmarks(img: PixelImage[RGBA], landmarks: IndexedSeq[TLMSLandmark2D], color: RGBA, size: Int): PixelImage[RGBA] = {
    val buffer = img.toBuffer
    for (lm <- landmarks; x <- 0 until size; y <- 0 until size) {
      val px = math.round(lm.point.x - size / 2.0).toInt + x
      val py = math.round(lm.point.y - size / 2.0).toInt + y
      if (px >= 0 && py >= 0 && px < img.width && py < img.height) buffer(px, py) = color
    }
    buffer.toImage
  }
}
