package faces.paper.fit

import scalismo.faces.color.RGBA
import scalismo.sampling.evaluators.PairEvaluator

/**
 * Clamps both colours channel-wise to [0, 1] before the wrapped evaluator compares them: linear PRT renders can leave
 * that range, while the 8-bit targets cannot.
 */
case class ClampedPixelEvaluator(pixelEvaluator: PairEvaluator[RGBA]) extends PairEvaluator[RGBA] {
  override def logValue(first: RGBA, second: RGBA): Double = pixelEvaluator.logValue(first.clamped, second.clamped)
}
