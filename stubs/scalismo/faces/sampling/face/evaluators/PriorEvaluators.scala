// Stand-in for scalismo-faces scalismo.faces.sampling.face.evaluators.PriorEvaluators: independent normal priors
// on the MoMo coefficients of a RenderParameter.
package scalismo.faces.sampling.face.evaluators

import scalismo.faces.parameters.RenderParameter
import scalismo.sampling.DistributionEvaluator
import scalismo.sampling.evaluators.GaussianEvaluator

object PriorEvaluators {
  private def logNormal(xs: Seq[Double], mean: Double, sdev: Double): Double =
    xs.map(GaussianEvaluator.logDensity(_, mean, sdev)).sum

  case class GaussianShapePrior(mean: Double, sdev: Double) extends DistributionEvaluator[RenderParameter] {
    override def logValue(rps: RenderParameter): Double = logNormal(rps.momo.shape, mean, sdev)
  }
  case class GaussianTexturePrior(mean: Double, sdev: Double) extends DistributionEvaluator[RenderParameter] {
    override def logValue(rps: RenderParameter): Double = logNormal(rps.momo.color, mean, sdev)
  }
  case class GaussianExpressionPrior(mean: Double, sdev: Double) extends DistributionEvaluator[RenderParameter] {
    override def logValue(rps: RenderParameter): Double = logNormal(rps.momo.expression, mean, sdev)
  }
}
