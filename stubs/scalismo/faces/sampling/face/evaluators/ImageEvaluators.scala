// Stand-in for scalismo-faces scalismo.faces.sampling.face.evaluators image/landmark likelihoods:
// IndependentPixelEvaluator, ImageRendererEvaluator, LandmarkPointEvaluator.
package scalismo.faces.sampling.face.evaluators

import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.landmarks.TLMSLandmark2D
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.sampling.face.{ParametricImageRenderer, ParametricLandmarksRenderer}
import scalismo.geometry.{Point, _2D}
import scalismo.sampling.DistributionEvaluator
import scalismo.sampling.evaluators.PairEvaluator

/** Sum over pixels of (first = target, second = rendering): pixelEvaluator where the rendering has alpha > 0,
  * bgEvaluator of the target pixel elsewhere. */
case class IndependentPixelEvaluator(pixelEvaluator: PairEvaluator[RGBA], bgEvaluator: DistributionEvaluator[RGBA])
  extends PairEvaluator[PixelImage[RGBA]] {
  override def logValue(target: PixelImage[RGBA], rendering: PixelImage[RGBA]): Double = {
    var sum = 0.0
    for (x <- 0 until target.width; y <- 0 until target.height) {
      val t = target(x, y)
      val r = if (x < rendering.width && y < rendering.height) rendering(x, y) else RGBA.BlackTransparent
      sum += (if (r.a > 0) pixelEvaluator.logValue(t, r) else bgEvaluator.logValue(t))
    }
    sum
  }
}

/** Evaluates the rendering of the parameters. */
case class ImageRendererEvaluator(renderer: ParametricImageRenderer[RGBA], imageEvaluator: DistributionEvaluator[PixelImage[RGBA]])
  extends DistributionEvaluator[RenderParameter] {
  override def logValue(rps: RenderParameter): Double = imageEvaluator.logValue(renderer.renderImage(rps))
}

/** Sum over the targets of pointEvaluator(target, rendered landmark); landmarks the renderer lacks are skipped. */
case class LandmarkPointEvaluator(targets: IndexedSeq[TLMSLandmark2D], pointEvaluator: PairEvaluator[Point[_2D]],
                                  renderer: ParametricLandmarksRenderer) extends DistributionEvaluator[RenderParameter] {
  override def logValue(rps: RenderParameter): Double =
    targets.flatMap(t => renderer.renderLandmark(t.id, rps).map(l => pointEvaluator.logValue(t.point, l.point))).sum
}
