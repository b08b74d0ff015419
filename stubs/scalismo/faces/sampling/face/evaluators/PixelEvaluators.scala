// Stand-in for scalismo-faces scalismo.faces.sampling.face.evaluators.PixelEvaluators: per-pixel colour likelihoods.
package scalismo.faces.sampling.face.evaluators

import scalismo.faces.color.RGBA
import scalismo.sampling.evaluators.PairEvaluator

object PixelEvaluators {
  /** Isotropic normal density of the RGB difference (alpha ignored). */
  case class IsotropicGaussianPixelEvaluator(sdev: Double) extends PairEvaluator[RGBA] {
    private val norm = -3 * math.log(sdev * math.sqrt(2 * math.Pi))
    override def logValue(first: RGBA, second: RGBA): Double = {
      val dr = first.r - second.r; val dg = first.g - second.g; val db = first.b - second.b
      norm - (dr * dr + dg * dg + db * db) / (2 * sdev * sdev)
    }
  }
}
