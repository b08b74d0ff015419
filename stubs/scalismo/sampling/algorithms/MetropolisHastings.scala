// Stand-in for scalismo scalismo.sampling.algorithms.MetropolisHastings: an endless, lazy MH chain.
package scalismo.sampling.algorithms

import scalismo.sampling.{DistributionEvaluator, ProposalGenerator, TransitionRatio}
import scalismo.sampling.loggers.AcceptRejectLogger
import scalismo.utils.Random

case class MetropolisHastings[A](generator: ProposalGenerator[A] with TransitionRatio[A], evaluator: DistributionEvaluator[A])(implicit random: Random) {
  def iterator(initial: A): Iterator[A] = chain(initial, None)
  def iterator(initial: A, logger: AcceptRejectLogger[A]): Iterator[A] = chain(initial, Some(logger))

  /** Emits the initial state, then one state per step: propose, accept with
    * min(1, exp(logValue(new) - logValue(old) + logTransitionRatio)), else keep the old state. */
  private def chain(initial: A, logger: Option[AcceptRejectLogger[A]]): Iterator[A] =
    Iterator.iterate((initial, evaluator.logValue(initial))) { case (current, value) =>
      val proposed = generator.propose(current)
      val proposedValue = evaluator.logValue(proposed)
      val logAlpha = proposedValue - value + generator.logTransitionRatio(current, proposed)
      if (MetropolisHastings.accepts(logAlpha)) {
        logger.foreach(_.accept(current, proposed, generator, evaluator))
        (proposed, proposedValue)
      } else {
        logger.foreach(_.reject(current, proposed, generator, evaluator))
        (current, value)
      }
    }.map(_._1)
}

object MetropolisHastings {
  /** The Metropolis test: accept with probability min(1, exp(logAlpha)). */
  private[sampling] def accepts(logAlpha: Double)(implicit random: Random): Boolean =
    logAlpha >= 0 || random.scalaRandom.nextDouble() < math.exp(logAlpha)
}
