package faces.wrinkles

import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.sampling._

/**
 * Combines a parametric renderer and image distribution evaluator to one evaluator that can be used for evaluation of parameters
 */
class ImageWrinkleRendererEvaluator(val renderer: ParametricWrinkleRenderer,
                                    val imageEvaluator: DistributionEvaluator[PixelImage[RGBA]])
    extends DistributionEvaluator[WrinkleParameter] {

  /**
   * Renders on every call, so each evaluation costs a full render.
   */
  override def logValue(rps: WrinkleParameter): Double = {
    val rendered = renderer.renderImage(rps)
    imageEvaluator.logValue(rendered)
  }

  override def toString: String = s"ImageWrinkleRendererEvaluator($imageEvaluator)"
}
