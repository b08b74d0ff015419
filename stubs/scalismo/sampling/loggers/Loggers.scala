// Stand-in for scalismo scalismo.sampling.loggers: chain-state loggers (sub-sampling, lists,
// best sample) and the accept/reject callback logger of MetropolisHastings.
package scalismo.sampling.loggers

import scalismo.sampling.{DistributionEvaluator, ProposalGenerator}

trait ChainStateLogger[A] {
  def logState(sample: A): Unit
  /** Forwards every n-th state (the 1st, the (n+1)th, ...). */
  def subSampled(n: Int): ChainStateLogger[A] = {
    val inner = this
    new ChainStateLogger[A] {
      private var count = 0
      def logState(sample: A): Unit = { if (count % n == 0) inner.logState(sample); count += 1 }
    }
  }
}

object ChainStateLogger {
  object implicits {
    implicit class LoggedIterator[A](it: Iterator[A]) {
      def loggedWith(logger: ChainStateLogger[A]): Iterator[A] = it.map { s => logger.logState(s); s }
    }
  }
}

class ChainStateLoggerContainer[A](val loggers: Seq[ChainStateLogger[A]]) extends ChainStateLogger[A] {
  def logState(sample: A): Unit = loggers.foreach(_.logState(sample))
}

object ChainStateLoggerContainer {
  def apply[A](loggers: Seq[ChainStateLogger[A]]): ChainStateLoggerContainer[A] = new ChainStateLoggerContainer(loggers)
  object implicits {
    implicit class LoggerAppender[A](l: ChainStateLogger[A]) {
      def :+(other: ChainStateLogger[A]): ChainStateLoggerContainer[A] = l match {
        case c: ChainStateLoggerContainer[A @unchecked] => new ChainStateLoggerContainer(c.loggers :+ other)
        case _ => new ChainStateLoggerContainer(Seq(l, other))
      }
    }
  }
}

/** Keeps the state with the highest evaluator.logValue seen so far. */
case class BestSampleLogger[A](evaluator: DistributionEvaluator[A]) extends ChainStateLogger[A] {
  private var best: Option[(A, Double)] = None
  def logState(sample: A): Unit = {
    val v = evaluator.logValue(sample)
    if (best.forall(_._2 < v)) best = Some((sample, v))
  }
  def currentBestSample(): Option[A] = best.map(_._1)
}

/** Called by MetropolisHastings after each step with the current state and the proposed one. */
trait AcceptRejectLogger[A] {
  def accept(current: A, sample: A, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit
  def reject(current: A, sample: A, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit
}

object AcceptRejectLogger {
  object implicits
}
