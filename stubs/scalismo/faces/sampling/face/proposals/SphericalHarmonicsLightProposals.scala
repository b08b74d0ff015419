// Stand-in for scalismo-faces scalismo.faces.sampling.face.proposals.SphericalHarmonicsLightProposals: random changes
// of the SH light (coefficient i = band l with l*l <= i < (l+1)^2; x, y, z = r, g, b) and the least-squares light step.
// All are treated as symmetric; the perturbation and intensity proposals give the normal density of their step,
// the others a constant transition probability.
package scalismo.faces.sampling.face.proposals

import scalismo.faces.deluminate.SphericalHarmonicsOptimizer
import scalismo.faces.numerics.SHIndex
import scalismo.faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.geometry.{Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, TriangleId, TriangleMesh3D}
import scalismo.sampling.evaluators.GaussianEvaluator.logDensity
import scalismo.sampling.{ProposalGenerator, SymmetricTransitionRatio, TransitionProbability}
import scalismo.utils.Random

object SphericalHarmonicsLightProposals {
  private type L = SphericalHarmonicsLight

  private[proposals] abstract class LightProposal(implicit rnd: Random)
    extends ProposalGenerator[L] with TransitionProbability[L] with SymmetricTransitionRatio[L] {
    protected def n(): Double = rnd.scalaRandom.nextGaussian()
    protected def band(i: Int): Int = SHIndex(i).l
    protected def energy(c: IndexedSeq[Vector[_3D]]): Double = math.sqrt(c.map(_.norm2).sum)
    override def logTransitionProbability(from: L, to: L): Double = 0.0
  }

  /** Adds N(0, sdev) to every coefficient and channel (the ambient one, index 0, only if perturbAmbient). */
  case class SHLightPerturbationProposal(sdev: Double, perturbAmbient: Boolean)(implicit rnd: Random) extends LightProposal {
    private def moves(i: Int) = i > 0 || perturbAmbient
    override def propose(l: L): L = l.copy(coefficients = l.coefficients.zipWithIndex.map { case (c, i) =>
      if (moves(i)) c + Vector(sdev * n(), sdev * n(), sdev * n()) else c })
    override def logTransitionProbability(from: L, to: L): Double =
      if (from.coefficients.length != to.coefficients.length) Double.NegativeInfinity
      else from.coefficients.indices.filter(moves).map { i =>
        val d = to.coefficients(i) - from.coefficients(i)
        logDensity(d.x, 0, sdev) + logDensity(d.y, 0, sdev) + logDensity(d.z, 0, sdev)
      }.sum
  }

  /** Scales the whole light by exp(N(0, sdev)). */
  case class SHLightIntensityProposal(sdev: Double)(implicit rnd: Random) extends LightProposal {
    override def propose(l: L): L = { val f = math.exp(sdev * n()); l.copy(coefficients = l.coefficients.map(_ * f)) }
    override def logTransitionProbability(from: L, to: L): Double = {
      val (a, b) = (energy(from.coefficients), energy(to.coefficients))
      if (a > 0 && b > 0) logDensity(math.log(b / a), 0, sdev) else 0.0
    }
  }

  /** Scales each band by its own factor exp(N(0, sdev)), then restores the total energy. */
  case class SHLightBandEnergyMixer(sdev: Double)(implicit rnd: Random) extends LightProposal {
    override def propose(l: L): L = {
      val f = (0 to band(l.coefficients.length - 1)).map(_ => math.exp(sdev * n()))
      val c = l.coefficients.zipWithIndex.map { case (v, i) => v * f(band(i)) }
      val e = energy(c)
      if (e > 0) l.copy(coefficients = c.map(_ * (energy(l.coefficients) / e))) else l
    }
  }

  /** Changes the direction structure: adds to each coefficient of band l >= 1 noise shared by the channels,
    * scaled per channel by sdev times that band's rms coefficient. */
  case class SHLightSpatialPerturbation(sdev: Double)(implicit rnd: Random) extends LightProposal {
    override def propose(l: L): L = {
      val c = l.coefficients
      def rms(b: Int, ch: Vector[_3D] => Double) = {
        val vs = c.indices.filter(band(_) == b).map(i => ch(c(i)))
        math.sqrt(vs.map(v => v * v).sum / vs.length)
      }
      val scale = (0 to band(c.length - 1)).map(b => Vector(rms(b, _.x), rms(b, _.y), rms(b, _.z)) * sdev)
      l.copy(coefficients = c.zipWithIndex.map { case (v, i) =>
        if (i == 0) v else { val s = scale(band(i)); val e = n(); v + Vector(s.x * e, s.y * e, s.z * e) } })
    }
  }

  /** Scales each colour channel of the whole light by its own factor exp(N(0, sdev)). */
  case class SHLightColorProposal(sdev: Double)(implicit rnd: Random) extends LightProposal {
    override def propose(l: L): L = {
      val (r, g, b) = (math.exp(sdev * n()), math.exp(sdev * n()), math.exp(sdev * n()))
      l.copy(coefficients = l.coefficients.map(v => Vector(v.x * r, v.y * g, v.z * b)))
    }
  }

  /** Replaces the light by the least-squares estimate on the sampled surface points (transition probability 0). */
  case class SHLightSolverProposal(optimizer: SphericalHarmonicsOptimizer, sampler: TriangleMesh3D => IndexedSeq[(TriangleId, BarycentricCoordinates)])
    extends ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] {
    override def propose(current: RenderParameter): RenderParameter = current.withEnvironmentMap(optimizer.optimize(current, sampler))
    override def logTransitionProbability(from: RenderParameter, to: RenderParameter): Double = 0.0
  }
}
