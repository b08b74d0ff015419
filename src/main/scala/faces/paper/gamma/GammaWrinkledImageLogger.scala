package faces.paper.gamma

import java.io.File

import faces.wrinkles.{ParametricWrinkleRenderer, WrinkleParameter}
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage

/** The image logger of wrinkle fits in linear RGB: writes sRGB images, as GammaImageLogger does for RenderParameter. */
class GammaWrinkledImageLogger(renderer: ParametricWrinkleRenderer, path: File, fileNamePrefix: String, background: Option[PixelImage[RGBA]] = None)
  extends GammaImageLoggerBase[WrinkleParameter](renderer.renderImage,
    (p, w, h) => p.copy(renderParameter = p.renderParameter.fitToImageSize(w, h)), path, fileNamePrefix, background) {

  def withBackground(background: PixelImage[RGBA]): GammaWrinkledImageLogger = new GammaWrinkledImageLogger(renderer, path, fileNamePrefix, Some(background))
}
