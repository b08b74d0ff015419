/*
 * Compares a fitted face image against its target by writing a per-pixel colour-difference
 * magnitude map, then runs Canny edge detection on the target and writes the edge image.
 */
package faces.wrinkles

import java.awt.image.BufferedImage
import java.io.File

import canny.CannyEdgeDetector
import scalismo.faces.color.RGBA
import scalismo.faces.io.PixelImageIO
import scalismo.faces.image.{ BufferedImageConverter, PixelImage }
import scalismo.faces.image.PixelImage.implicits._

/**
 * Test canny edge detection
 */
object CannyTest {

  def main(args: Array[String]): Unit = {

    val base = new File("/home/exampleuser/work/fits-shadow-experiment/stock_histbg_100lightsamples_190pc_2048/woman-1795054_1920_l7_face12_shOrder_3_withShadowOpt_shadowCorrected/")

    // The read returns a Try, so `.get` throws and stops the run if either file cannot be read.
    val target = PixelImageIO.read[RGBA](new File(base,"target.png")).get
    val imgFit = PixelImageIO.read[RGBA](new File(base,"fit-best.png")).get

    // Each pixel becomes the length of its RGB difference vector, so alpha is ignored.
    val differenceMag = (imgFit - target).map(px => px.toRGB.norm)
    PixelImageIO.write(differenceMag, new File("/tmp/00000_differenceMagnitude.png")).get

    val canny = new CannyEdgeDetector
    // Hysteresis thresholds: the low value must stay below the high value.
    canny.setLowThreshold(2f)
    canny.setHighThreshold(5f)

    // Edges are detected on the target photo, not on the difference map.
    val frame: BufferedImage = BufferedImageConverter.toBufferedImage(target)
    canny.setSourceImage(frame)
    canny.process()
    val edges = canny.getEdgesImage
    val edgesImage: PixelImage[RGBA] = BufferedImageConverter.toPixelImage[RGBA](edges)
    PixelImageIO.write(edgesImage, new File("/tmp/00000_edges.png")).get
  }

}
