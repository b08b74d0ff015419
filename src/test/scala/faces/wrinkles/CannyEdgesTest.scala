package faces.wrinkles

import canny.CannyEdgeDetector
import org.junit.Assert._
import org.junit.Test
import scalismo.faces.color.RGBA
import scalismo.faces.image.{BufferedImageConverter, PixelImage}

// faces.wrinkles.CannyTest: the edges of a target image (its detector calls and settings) trace the outline of a
// bright disc as a thin line.
class CannyEdgesTest {
  @Test def edgesTraceTheDiscOutline(): Unit = {
    def r(x: Int, y: Int) = math.hypot(x - 32, y - 24)
    val target = PixelImage(64, 48, (x: Int, y: Int) => if (r(x, y) < 15) RGBA(0.8, 0.6, 0.5) else RGBA(0.1, 0.1, 0.2))
    val canny = new CannyEdgeDetector
    canny.setLowThreshold(2f)
    canny.setHighThreshold(5f)
    canny.setSourceImage(BufferedImageConverter.toBufferedImage(target))
    canny.process()
    val edges = BufferedImageConverter.toPixelImage[RGBA](canny.getEdgesImage)
    val onEdge = for (x <- 0 until 64; y <- 0 until 48 if edges(x, y).r > 0.5) yield r(x, y)
    assertTrue(onEdge.size > 60 && onEdge.size < 150) // the circumference is about 94 pixels
    assertTrue(onEdge.forall(d => d > 12 && d < 17))
  }
}
