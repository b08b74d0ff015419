// Stand-in for scalismo-faces scalismo.faces.sampling.face.proposals MoMo coefficient proposals: a normal random walk
// on each coefficient, or (caricature) scaling the whole vector by exp(N(0, sdev)); both treated as symmetric.
package scalismo.faces.sampling.face.proposals

import scalismo.faces.parameters.MoMoInstance
import scalismo.sampling.evaluators.GaussianEvaluator.logDensity
import scalismo.sampling.{ProposalGenerator, SymmetricTransitionRatio, TransitionProbability}
import scalismo.utils.Random

private[proposals] abstract class CoefficientsProposal(get: MoMoInstance => IndexedSeq[Double], set: (MoMoInstance, IndexedSeq[Double]) => MoMoInstance,
                                    sdev: Double, caricature: Boolean)(implicit rnd: Random)
  extends ProposalGenerator[MoMoInstance] with TransitionProbability[MoMoInstance] with SymmetricTransitionRatio[MoMoInstance] {
  private def norm(v: IndexedSeq[Double]) = math.sqrt(v.map(x => x * x).sum)
  override def propose(m: MoMoInstance): MoMoInstance =
    if (caricature) { val f = math.exp(sdev * rnd.scalaRandom.nextGaussian()); set(m, get(m).map(_ * f)) }
    else set(m, get(m).map(_ + sdev * rnd.scalaRandom.nextGaussian()))
  override def logTransitionProbability(from: MoMoInstance, to: MoMoInstance): Double =
    if (caricature) { val (a, b) = (norm(get(from)), norm(get(to))); if (a > 0 && b > 0) logDensity(math.log(b / a), 0, sdev) else 0.0 }
    else get(from).zip(get(to)).map { case (a, b) => logDensity(b - a, 0, sdev) }.sum
}

case class GaussianMoMoShapeProposal(sdev: Double)(implicit rnd: Random)
  extends CoefficientsProposal(_.shape, (m, v) => m.copy(shape = v), sdev, false)
case class GaussianMoMoShapeCaricatureProposal(sdev: Double)(implicit rnd: Random)
  extends CoefficientsProposal(_.shape, (m, v) => m.copy(shape = v), sdev, true)
case class GaussianMoMoColorProposal(sdev: Double)(implicit rnd: Random)
  extends CoefficientsProposal(_.color, (m, v) => m.copy(color = v), sdev, false)
case class GaussianMoMoColorCaricatureProposal(sdev: Double)(implicit rnd: Random)
  extends CoefficientsProposal(_.color, (m, v) => m.copy(color = v), sdev, true)
case class GaussianMoMoExpressionProposal(sdev: Double)(implicit rnd: Random)
  extends CoefficientsProposal(_.expression, (m, v) => m.copy(expression = v), sdev, false)
case class GaussianMoMoExpressionCaricatureProposal(sdev: Double)(implicit rnd: Random)
  extends CoefficientsProposal(_.expression, (m, v) => m.copy(expression = v), sdev, true)
