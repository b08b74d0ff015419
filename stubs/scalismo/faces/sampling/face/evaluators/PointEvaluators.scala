// Stand-in for scalismo-faces scalismo.faces.sampling.face.evaluators.PointEvaluators: point-distance likelihoods.
package scalismo.faces.sampling.face.evaluators

import scalismo.geometry.{Dim, NDSpace, Point}
import scalismo.sampling.evaluators.PairEvaluator

object PointEvaluators {
  /** Isotropic normal density of the point difference. */
  case class IsotropicGaussianPointEvaluator[D <: Dim](sdev: Double)(implicit n: NDSpace[D]) extends PairEvaluator[Point[D]] {
    private val norm = -n.dimensionality * math.log(sdev * math.sqrt(2 * math.Pi))
    override def logValue(first: Point[D], second: Point[D]): Double = norm - (first - second).norm2 / (2 * sdev * sdev)
  }
}
