package faces.paper.gamma

import java.io.File

import faces.paper.fit.GenerateOverview
import faces.paper.utils.RGBsRGBConversion
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.io.PixelImageIO
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.sampling.face.ParametricImageRenderer
import scalismo.sampling.loggers.ChainStateLogger

/**
 * Writes every logged state as `<prefix><counter %08d>.png` into `path`, counting from 0: the linear rendering,
 * composited over the (linear) background if one is set, converted to sRGB.
 * `resize` fits a state to the background's size.
 */
class GammaImageLoggerBase[A](render: A => PixelImage[RGBA], resize: (A, Int, Int) => A, path: File, fileNamePrefix: String,
                              background: Option[PixelImage[RGBA]]) extends ChainStateLogger[A] {
  private var counter = 0

  override def logState(sample: A): Unit = {
    val image = background.fold(render(sample))(bg => GenerateOverview.withBackground(render(resize(sample, bg.width, bg.height)), bg))
    PixelImageIO.write(RGBsRGBConversion.toSRGB(image), new File(path, f"$fileNamePrefix$counter%08d.png")).get
    counter += 1
  }
}

/** The image logger for fits in linear RGB: writes sRGB images. */
class GammaImageLogger(renderer: ParametricImageRenderer[RGBA], path: File, fileNamePrefix: String, background: Option[PixelImage[RGBA]] = None)
  extends GammaImageLoggerBase[RenderParameter](renderer.renderImage, _.fitToImageSize(_, _), path, fileNamePrefix, background) {

  def withBackground(background: PixelImage[RGBA]): GammaImageLogger = new GammaImageLogger(renderer, path, fileNamePrefix, Some(background))
}
