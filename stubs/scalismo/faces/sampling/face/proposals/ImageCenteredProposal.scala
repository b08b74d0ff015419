// Stand-in for scalismo-faces scalismo.faces.sampling.face.proposals.ImageCenteredProposal: wraps a full-parameter
// proposal so that a landmark keeps its image position (the pose translation in x, y is corrected afterwards).
package scalismo.faces.sampling.face.proposals

import breeze.linalg.{DenseMatrix, DenseVector}
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.sampling.face.ParametricLandmarksRenderer
import scalismo.geometry.Vector
import scalismo.sampling.{ProposalGenerator, TransitionProbability}

object ImageCenteredProposal {
  object implicits {
    implicit class CenteredProposalOps(p: ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter]) {
      /** None if the renderer does not know the landmark. */
      def centeredAt(lmId: String, renderer: ParametricLandmarksRenderer): Option[ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter]] =
        if (renderer.hasLandmarkId(lmId)) Some(new Centered(p, lmId, renderer)) else None
    }
  }

  private class Centered(p: ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter], lmId: String,
                         renderer: ParametricLandmarksRenderer) extends ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] {
    private def shifted(rp: RenderParameter, dx: Double, dy: Double) =
      rp.withPose(rp.pose.copy(translation = rp.pose.translation + Vector(dx, dy, 0.0)))
    private def position(rp: RenderParameter) = { val l = renderer.renderLandmark(lmId, rp).get.point; DenseVector(l.x, l.y) }

    /** The image position is affine in the x/y translation at fixed depth: one Newton step with a finite-difference Jacobian. */
    override def propose(current: RenderParameter): RenderParameter = {
      val target = position(current)
      val next = p.propose(current)
      val at = position(next)
      val j = DenseMatrix.horzcat((position(shifted(next, 1, 0)) - at).toDenseMatrix.t, (position(shifted(next, 0, 1)) - at).toDenseMatrix.t)
      if (math.abs(breeze.linalg.det(j)) < 1e-12) next
      else { val d = j \ (target - at); shifted(next, d(0), d(1)) }
    }
    override def logTransitionProbability(from: RenderParameter, to: RenderParameter): Double = p.logTransitionProbability(from, to)
    override def logTransitionRatio(from: RenderParameter, to: RenderParameter): Double = p.logTransitionRatio(from, to)
    override def toString: String = s"Centered($lmId, $p)"
  }
}
