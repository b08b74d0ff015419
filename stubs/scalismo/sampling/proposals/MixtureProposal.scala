// Stand-in for scalismo scalismo.sampling.proposals: weighted mixtures of proposals and the
// Metropolis filter (a proposal that accepts/rejects its inner proposal against an evaluator).
package scalismo.sampling.proposals

import scalismo.sampling._
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.utils.Random

object MixtureProposal {
  type ProposalGeneratorWithTransition[A] = ProposalGenerator[A] with TransitionProbability[A]
  type SymmetricProposalGeneratorWithTransition[A] = ProposalGenerator[A] with SymmetricTransitionRatio[A] with TransitionProbability[A]

  /** Weighted components, built with `w *: p` and `+`; bare proposals weigh 1. */
  class Components[A](val items: IndexedSeq[(Double, ProposalGenerator[A])]) {
    def +(that: Components[A]): Components[A] = new Components(items ++ that.items)
    def +(p: ProposalGenerator[A]): Components[A] = new Components(items :+ ((1.0, p)))
  }

  def apply[A](components: Components[A])(implicit rnd: Random): SymmetricProposalGeneratorWithTransition[A] =
    new Mixture(components.items)
  def apply[A](p: ProposalGenerator[A])(implicit rnd: Random): SymmetricProposalGeneratorWithTransition[A] =
    new Mixture(IndexedSeq((1.0, p)))

  /** Picks component i with probability w_i / sum(w). q = sum_i w_i q_i. The ratio comes from the
    * components' transition probabilities, or is 0 if some lack them and all are symmetric. */
  private class Mixture[A](items: IndexedSeq[(Double, ProposalGenerator[A])])(implicit rnd: Random)
    extends ProposalGenerator[A] with SymmetricTransitionRatio[A] with TransitionProbability[A] {
    private val weights = { val t = items.map(_._1).sum; items.map(_._1 / t) }
    private val cumulative = weights.scanLeft(0.0)(_ + _).tail
    private val withProbabilities = items.forall(_._2.isInstanceOf[TransitionProbability[_]])
    private val symmetric = items.forall(_._2.isInstanceOf[SymmetricTransitionRatio[_]])

    def propose(current: A): A = {
      val r = rnd.scalaRandom.nextDouble()
      val i = cumulative.indexWhere(r < _) match { case -1 => items.length - 1; case k => k }
      items(i)._2.propose(current)
    }
    def logTransitionProbability(from: A, to: A): Double = {
      val logs = items.map { case (_, p: TransitionProbability[A @unchecked]) => p.logTransitionProbability(from, to)
        case (_, p) => throw new IllegalArgumentException(s"mixture component without transition probability: $p") }
      val m = logs.max
      if (m == Double.NegativeInfinity) m else m + math.log(weights.zip(logs).map { case (w, l) => w * math.exp(l - m) }.sum)
    }
    override def logTransitionRatio(from: A, to: A): Double =
      if (withProbabilities || !symmetric) logTransitionProbability(to, from) - logTransitionProbability(from, to) else 0.0
  }

  object implicits {
    implicit class WeightedProposal[A](p: ProposalGenerator[A]) {
      def *:(w: Double): Components[A] = new Components(IndexedSeq((w, p)))
      def +(that: ProposalGenerator[A]): Components[A] = new Components(IndexedSeq((1.0, p), (1.0, that)))
      def +(that: Components[A]): Components[A] = new Components((1.0, p) +: that.items)
    }
  }
}

object MetropolisFilterProposal {
  def apply[A](p: ProposalGenerator[A] with TransitionProbability[A], e: DistributionEvaluator[A])(implicit rnd: Random): ProposalGenerator[A] with TransitionProbability[A] =
    new ProposalGenerator[A] with TransitionProbability[A] {
      def propose(current: A): A = {
        val next = p.propose(current)
        val logAlpha = e.logValue(next) - e.logValue(current) + p.logTransitionRatio(current, next)
        if (MetropolisHastings.accepts(logAlpha)) next else current
      }
      def logTransitionProbability(from: A, to: A): Double = p.logTransitionProbability(from, to)
    }
}
