// Stand-in for scalismo-faces scalismo.faces.sampling.face.proposals pose/camera/colour random walks
// (symmetric; transition probabilities are the normal densities of the step).
package scalismo.faces.sampling.face.proposals

import scalismo.faces.color.RGB
import scalismo.faces.parameters.{Camera, Pose, RenderParameter}
import scalismo.faces.parameters.RenderParameter.ColorTransform
import scalismo.geometry.{Vector, _2D, _3D}
import scalismo.sampling.evaluators.GaussianEvaluator.logDensity
import scalismo.sampling.{ProposalGenerator, SymmetricTransitionRatio, TransitionProbability}
import scalismo.utils.Random

/** Turns by a normal angle about an axis; a unit axis x/y/z moves pitch/yaw/roll (other axes: those angles along its components). */
case class GaussianRotationProposal(axis: Vector[_3D], sdev: Double)(implicit rnd: Random)
  extends ProposalGenerator[Pose] with TransitionProbability[Pose] with SymmetricTransitionRatio[Pose] {
  private val a = axis.normalize
  override def propose(p: Pose): Pose = {
    val t = sdev * rnd.scalaRandom.nextGaussian()
    p.copy(pitch = p.pitch + t * a.x, yaw = p.yaw + t * a.y, roll = p.roll + t * a.z)
  }
  override def logTransitionProbability(from: Pose, to: Pose): Double =
    logDensity((to.pitch - from.pitch) * a.x + (to.yaw - from.yaw) * a.y + (to.roll - from.roll) * a.z, 0, sdev)
}

/** Moves the translation in x and y. */
case class GaussianTranslationProposal(sdev: Vector[_2D])(implicit rnd: Random)
  extends ProposalGenerator[Pose] with TransitionProbability[Pose] with SymmetricTransitionRatio[Pose] {
  override def propose(p: Pose): Pose =
    p.copy(translation = p.translation + Vector(sdev.x * rnd.scalaRandom.nextGaussian(), sdev.y * rnd.scalaRandom.nextGaussian(), 0.0))
  override def logTransitionProbability(from: Pose, to: Pose): Double = {
    val d = to.translation - from.translation
    logDensity(d.x, 0, sdev.x) + logDensity(d.y, 0, sdev.y)
  }
}

/** Scales the focal length by exp(N(0, sdev)) (zoom). */
case class GaussianScalingProposal(sdev: Double)(implicit rnd: Random)
  extends ProposalGenerator[Camera] with TransitionProbability[Camera] with SymmetricTransitionRatio[Camera] {
  override def propose(c: Camera): Camera = c.copy(focalLength = c.focalLength * math.exp(sdev * rnd.scalaRandom.nextGaussian()))
  override def logTransitionProbability(from: Camera, to: Camera): Double = logDensity(math.log(to.focalLength / from.focalLength), 0, sdev)
}

/** Moves the face along z; with compensation the focal length follows so that the image size stays. */
class GaussianDistanceProposal(sdev: Double, compensateWithFocalLength: Boolean)(implicit rnd: Random)
  extends ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] with SymmetricTransitionRatio[RenderParameter] {
  override def propose(rp: RenderParameter): RenderParameter = {
    val t = rp.pose.translation
    val z = t.z + sdev * rnd.scalaRandom.nextGaussian()
    val moved = rp.withPose(rp.pose.copy(translation = Vector(t.x, t.y, z)))
    if (compensateWithFocalLength) moved.withCamera(rp.camera.copy(focalLength = rp.camera.focalLength * z / t.z)) else moved
  }
  override def logTransitionProbability(from: RenderParameter, to: RenderParameter): Double =
    logDensity(to.pose.translation.z - from.pose.translation.z, 0, sdev)
}

/** Random walk on the colour transform: gain and offset per channel, contrast. */
case class GaussianColorProposal(gainScale: RGB, gammaScale: Double, offsetScale: RGB)(implicit rnd: Random)
  extends ProposalGenerator[ColorTransform] with TransitionProbability[ColorTransform] with SymmetricTransitionRatio[ColorTransform] {
  private def n() = rnd.scalaRandom.nextGaussian()
  private def step(c: RGB, s: RGB) = RGB(c.r + s.r * n(), c.g + s.g * n(), c.b + s.b * n())
  private def density(d: RGB, s: RGB) = logDensity(d.r, 0, s.r) + logDensity(d.g, 0, s.g) + logDensity(d.b, 0, s.b)
  override def propose(c: ColorTransform): ColorTransform =
    c.copy(gain = step(c.gain, gainScale), colorContrast = c.colorContrast + gammaScale * n(), offset = step(c.offset, offsetScale))
  override def logTransitionProbability(from: ColorTransform, to: ColorTransform): Double =
    density(to.gain - from.gain, gainScale) + logDensity(to.colorContrast - from.colorContrast, 0, gammaScale) +
      density(to.offset - from.offset, offsetScale)
}
