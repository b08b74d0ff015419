// Stand-in for scalismo scalismo.sampling: the core traits of Metropolis-Hastings sampling.
package scalismo.sampling

trait ProposalGenerator[A] {
  def propose(current: A): A
}

/** log q(to -> from) - log q(from -> to), the proposal's correction in the acceptance ratio. */
trait TransitionRatio[A] {
  def logTransitionRatio(from: A, to: A): Double
}

trait TransitionProbability[A] extends TransitionRatio[A] {
  def logTransitionProbability(from: A, to: A): Double
  override def logTransitionRatio(from: A, to: A): Double = logTransitionProbability(to, from) - logTransitionProbability(from, to)
}

trait SymmetricTransitionRatio[A] extends TransitionRatio[A] {
  override def logTransitionRatio(from: A, to: A): Double = 0.0
}

trait DistributionEvaluator[A] {
  def logValue(sample: A): Double
}
