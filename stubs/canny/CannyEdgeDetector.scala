// Stand-in for canny.CannyEdgeDetector, an outside Java class (Tom Gibara's Canny edge detector) that no registry
// serves; written from its one caller, faces/wrinkles/CannyTest.scala. Luminance 0..255, Gaussian blur (sigma 2 px),
// central-difference gradients, non-maximum suppression along the gradient, hysteresis on the gradient magnitude
// (pixels above the high threshold seed edges that grow through 8-neighbours above the low threshold). The edges
// image has the source's size, TYPE_INT_ARGB, edges opaque white, the rest opaque black.
package canny

import java.awt.image.BufferedImage

class CannyEdgeDetector {
  private var low = 0f
  private var high = 0f
  private var source: BufferedImage = _
  private var edges: BufferedImage = _

  def setLowThreshold(t: Float): Unit = low = t
  def setHighThreshold(t: Float): Unit = high = t
  def setSourceImage(image: BufferedImage): Unit = source = image
  def getEdgesImage: BufferedImage = edges

  def process(): Unit = {
    val (w, h) = (source.getWidth, source.getHeight)
    def at(a: Array[Double], x: Int, y: Int) = a(math.max(0, math.min(h - 1, y)) * w + math.max(0, math.min(w - 1, x)))
    val lum = Array.tabulate(w * h) { i =>
      val c = source.getRGB(i % w, i / w)
      0.299 * (c >> 16 & 0xff) + 0.587 * (c >> 8 & 0xff) + 0.114 * (c & 0xff)
    }
    val kernel = (-6 to 6).map(k => math.exp(-k * k / 8.0))
    def blur(a: Array[Double], dx: Int, dy: Int) = Array.tabulate(w * h) { i =>
      (-6 to 6).map(k => kernel(k + 6) * at(a, i % w + k * dx, i / w + k * dy)).sum / kernel.sum
    }
    val smooth = blur(blur(lum, 1, 0), 0, 1)
    val gx = Array.tabulate(w * h)(i => (at(smooth, i % w + 1, i / w) - at(smooth, i % w - 1, i / w)) / 2)
    val gy = Array.tabulate(w * h)(i => (at(smooth, i % w, i / w + 1) - at(smooth, i % w, i / w - 1)) / 2)
    val mag = Array.tabulate(w * h)(i => math.hypot(gx(i), gy(i)))
    // keep a magnitude only where it is a maximum along the gradient direction (rounded to 45 degrees)
    val thin = Array.tabulate(w * h) { i =>
      val (x, y) = (i % w, i / w)
      val dir = math.round(math.atan2(gy(i), gx(i)) / (math.Pi / 4)).toInt
      val (dx, dy) = Seq((1, 0), (1, 1), (0, 1), (-1, 1))(((dir % 4) + 4) % 4)
      if (mag(i) >= at(mag, x + dx, y + dy) && mag(i) > at(mag, x - dx, y - dy)) mag(i) else 0.0
    }
    val edge = Array.fill(w * h)(false)
    val stack = scala.collection.mutable.Stack[Int]()
    for (i <- thin.indices if thin(i) >= high && !edge(i)) {
      edge(i) = true; stack.push(i)
      while (stack.nonEmpty) {
        val j = stack.pop()
        for (dx <- -1 to 1; dy <- -1 to 1; x = j % w + dx; y = j / w + dy
             if x >= 0 && x < w && y >= 0 && y < h && !edge(y * w + x) && thin(y * w + x) >= low) {
          edge(y * w + x) = true; stack.push(y * w + x)
        }
      }
    }
    edges = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    for (i <- edge.indices) edges.setRGB(i % w, i / w, if (edge(i)) 0xffffffff else 0xff000000)
  }
}
