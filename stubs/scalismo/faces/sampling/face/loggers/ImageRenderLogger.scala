// Stand-in for scalismo-faces scalismo.faces.sampling.face.loggers.ImageRenderLogger: writes the rendering of each
// logged state as "<outputDir>/<prefix><counter, 8 digits>.png" (counter from 0), optionally over a background image.
package scalismo.faces.sampling.face.loggers

import java.io.File

import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.io.PixelImageIO
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.sampling.face.ParametricImageRenderer
import scalismo.sampling.loggers.ChainStateLogger

class ImageRenderLogger(renderer: ParametricImageRenderer[RGBA], outputDir: File, prefix: String,
                        background: Option[PixelImage[RGBA]] = None) extends ChainStateLogger[RenderParameter] {
  private var counter = 0

  /** Renders at the background's size and composites the rendering over it by alpha. */
  def withBackground(img: PixelImage[RGBA]): ImageRenderLogger = new ImageRenderLogger(renderer, outputDir, prefix, Some(img))

  override def logState(sample: RenderParameter): Unit = {
    val img = background match {
      case Some(bg) =>
        val r = renderer.renderImage(sample.fitToImageSize(bg.width, bg.height))
        PixelImage(bg.width, bg.height, (x: Int, y: Int) => RGBA(bg(x, y).toRGB.blend(r(x, y)), 1.0))
      case None => renderer.renderImage(sample)
    }
    PixelImageIO.write(img, new File(outputDir, f"$prefix$counter%08d.png")).get
    counter += 1
  }
}

object ImageRenderLogger {
  def apply(renderer: ParametricImageRenderer[RGBA], outputDir: File, prefix: String): ImageRenderLogger =
    new ImageRenderLogger(renderer, outputDir, prefix)
}
