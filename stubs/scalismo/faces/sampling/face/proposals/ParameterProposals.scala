// Stand-in for scalismo-faces scalismo.faces.sampling.face.proposals parameter plumbing: proposals on a part of the
// RenderParameter (pose, camera, MoMo instance, SH light, colour transform) lifted to full-parameter proposals.
package scalismo.faces.sampling.face.proposals

import scalismo.faces.parameters._
import scalismo.faces.parameters.RenderParameter.ColorTransform
import scalismo.sampling.{ProposalGenerator, TransitionProbability}

/** Reads one part of a RenderParameter and writes it back into a blueprint. */
trait PartialToFullParameterConverter[A] {
  def partialParameter(full: RenderParameter): A
  def fullParameter(partial: A, blueprint: RenderParameter): RenderParameter
}

/** Proposes on the part, keeps the rest; transition probability and ratio are the part proposal's. */
case class PartialParameterProposal[A](proposal: ProposalGenerator[A] with TransitionProbability[A])(implicit converter: PartialToFullParameterConverter[A])
  extends ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] {
  override def propose(current: RenderParameter): RenderParameter =
    converter.fullParameter(proposal.propose(converter.partialParameter(current)), current)
  override def logTransitionProbability(from: RenderParameter, to: RenderParameter): Double =
    proposal.logTransitionProbability(converter.partialParameter(from), converter.partialParameter(to))
  override def logTransitionRatio(from: RenderParameter, to: RenderParameter): Double =
    proposal.logTransitionRatio(converter.partialParameter(from), converter.partialParameter(to))
  def toParameterProposal: ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] = this
}

/** The same for a proposal without transition probability. */
case class NakedPartialParameterProposal[A](proposal: ProposalGenerator[A])(implicit converter: PartialToFullParameterConverter[A])
  extends ProposalGenerator[RenderParameter] {
  override def propose(current: RenderParameter): RenderParameter =
    converter.fullParameter(proposal.propose(converter.partialParameter(current)), current)
  def toParameterProposal: ProposalGenerator[RenderParameter] = this
}

object ParameterProposals {
  trait LowPriorityParameterImplicits {
    implicit class NakedParameterProposalOps[A](p: ProposalGenerator[A])(implicit c: PartialToFullParameterConverter[A]) {
      def toParameterProposal: ProposalGenerator[RenderParameter] = NakedPartialParameterProposal(p)
    }
  }

  object implicits extends LowPriorityParameterImplicits {
    implicit class ParameterProposalOps[A](p: ProposalGenerator[A] with TransitionProbability[A])(implicit c: PartialToFullParameterConverter[A]) {
      def toParameterProposal: ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] = PartialParameterProposal(p)
    }

    implicit object PoseAsFullParameter extends PartialToFullParameterConverter[Pose] {
      def partialParameter(full: RenderParameter): Pose = full.pose
      def fullParameter(partial: Pose, blueprint: RenderParameter): RenderParameter = blueprint.withPose(partial)
    }
    implicit object CameraAsFullParameter extends PartialToFullParameterConverter[Camera] {
      def partialParameter(full: RenderParameter): Camera = full.camera
      def fullParameter(partial: Camera, blueprint: RenderParameter): RenderParameter = blueprint.withCamera(partial)
    }
    implicit object MoMoAsFullParameter extends PartialToFullParameterConverter[MoMoInstance] {
      def partialParameter(full: RenderParameter): MoMoInstance = full.momo
      def fullParameter(partial: MoMoInstance, blueprint: RenderParameter): RenderParameter = blueprint.withMoMo(partial)
    }
    implicit object SHLightAsFullParameter extends PartialToFullParameterConverter[SphericalHarmonicsLight] {
      def partialParameter(full: RenderParameter): SphericalHarmonicsLight = full.environmentMap
      def fullParameter(partial: SphericalHarmonicsLight, blueprint: RenderParameter): RenderParameter = blueprint.withEnvironmentMap(partial)
    }
    implicit object ColorAsFullParameter extends PartialToFullParameterConverter[ColorTransform] {
      def partialParameter(full: RenderParameter): ColorTransform = full.colorTransform
      def fullParameter(partial: ColorTransform, blueprint: RenderParameter): RenderParameter = blueprint.copy(colorTransform = partial)
    }
    implicit object RenderParameterAsFullParameter extends PartialToFullParameterConverter[RenderParameter] {
      def partialParameter(full: RenderParameter): RenderParameter = full
      def fullParameter(partial: RenderParameter, blueprint: RenderParameter): RenderParameter = partial
    }
  }
}
