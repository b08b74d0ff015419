// Stand-in for scalismo scalismo.sampling.evaluators: pair evaluators, products of evaluators
// (sum of log values) and the log density of a 1-d normal distribution.
package scalismo.sampling.evaluators

import scalismo.sampling.DistributionEvaluator

trait PairEvaluator[A] {
  def logValue(first: A, second: A): Double
  def toDistributionEvaluator(target: A): DistributionEvaluator[A] = new DistributionEvaluator[A] {
    def logValue(sample: A): Double = PairEvaluator.this.logValue(target, sample)
  }
}

object ProductEvaluator {
  def apply[A](evaluators: DistributionEvaluator[A]*): DistributionEvaluator[A] = new DistributionEvaluator[A] {
    def logValue(sample: A): Double = evaluators.map(_.logValue(sample)).sum
  }
  object implicits {
    implicit class EvaluatorProduct[A](e: DistributionEvaluator[A]) {
      def *(other: DistributionEvaluator[A]): DistributionEvaluator[A] = ProductEvaluator(e, other)
    }
  }
}

object GaussianEvaluator {
  def logDensity(x: Double, mean: Double, sdev: Double): Double =
    -0.5 * math.pow((x - mean) / sdev, 2) - math.log(sdev) - 0.5 * math.log(2 * math.Pi)
}
