/*
 * Renders a morphable-model face into a per-pixel correspondence buffer, prints which triangle
 * covers one pixel, and then shades every pixel from the model's surface color. Generic wrappers
 * let a proposal or evaluator defined on one part of a composite sample act on the whole sample.
 * The proposal's extract and emplace functions carry the part out and back in. A small factory
 * builds instances of a two-value trait.
 */
import java.io.File

import scalismo.color._
import scalismo.faces.io.{MeshIO, MoMoIO}
import scalismo.faces.parameters.{MoMoInstance, RenderParameter}
import scalismo.faces.render.TriangleRenderer.TriangleFragment
import scalismo.faces.render.ZBuffer
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.sampling.{DistributionEvaluator, ProposalGenerator, TransitionProbability}
import scalismo.utils.Random

object Test extends App {

  import scalismo.faces.gui.GUIBlock._
  import scalismo.faces.gui.ImagePanel

  scalismo.initialize()
  /**
   * The fixed seed makes the random shading factor repeat from run to run.
   */
  implicit val rng: Random = Random(1024L)

  val faceMesh = MeshIO.read(new File("data/rough_face.ply")).get.shape
  val init = RenderParameter.defaultSquare

  val modelURI = new File("data/model2017-1_face12_nomouth.h5").toURI
  val model = MoMoIO.read(modelURI).get.neutralModel
  val modelRenderer = MoMoRenderer(model, RGBA.WhiteTransparent).cached(5)

  val coeffs = scalismo.faces.momo.MoMoCoefficients(IndexedSeq(3.0), IndexedSeq(-3.0))
  val face = model.instance(coeffs)
  val coeffInstance = MoMoInstance.fromCoefficients(coeffs, modelURI)
  /**
   * Sizes the instance to the model's full shape and color ranks, with zero expression
   * coefficients.
   */
  val fullInstance = coeffInstance.withNumberOfCoefficients(model.shape.rank, model.color.rank, 0)

  val initWithFace = init.withMoMo(fullInstance)

  /**
   * Every pixel starts as None, so pixels that no triangle reaches stay None after rendering.
   */
  val surfaceImageCorr = ZBuffer[Option[TriangleFragment]](initWithFace.imageSize.width, initWithFace.imageSize.height, None)
  scalismo.faces.render.TriangleRenderer.renderCorrespondence(face.shape, initWithFace.pointShader, surfaceImageCorr)

  // Reads the single buffer entry at x = 255, y = 255.
  surfaceImageCorr.toImage(255, 255) match {
    case Some(fragment) => {
      val triangleId = fragment.triangleId
      val worldBCC = fragment.worldBCC
      val x = fragment.x
      val y = fragment.y
      val ccwWinding = fragment.ccwWinding
      println(s"Pixel at ($x, $y) is from ") ;
      println(s"Triangle: $triangleId")
      println(s"at coordinates: $worldBCC")
      println(s"The triangle has counter-clockwise winding: $ccwWinding")
    }
    case None => println("No visible surface point at (255, 255)")
  }

  val selfRendering = surfaceImageCorr.toImage.map {
    // Each visible pixel's surface color is scaled by a random factor in [0.8, 1.0); a draw of 0.5
    // gives 0.8 + 0.2 * 0.5 = 0.9.
    case Some(fragment) => face.color.onSurface(fragment.triangleId, fragment.worldBCC) * (0.8 + 0.2 * rng.scalaRandom.nextDouble())
    case None => RGBA.BlackTransparent
  }

  ImagePanel(selfRendering).displayIn("Hand-crafted Shading")

}

object ChangeMoMo extends App {

  val proposalMoMoInstance: ProposalGenerator[MoMoInstance] with TransitionProbability[MoMoInstance] = ???
  val proposalRenderParameter: ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] = ???

  /**
   * The wrapped proposal changes only the extracted part, and emplace writes it back, so the other
   * fields of the sample pass through unchanged.
   */
  class PartsModelProposal[A, PART](proposal: ProposalGenerator[PART] with TransitionProbability[PART],
    extract: A => PART, emplace: (A, PART) => A)
      extends ProposalGenerator[A] with TransitionProbability[A] {

    override def propose(current: A): A = {
      emplace(current, proposal.propose(extract(current)))
    }

    /**
     * Only the extracted parts are compared, so differences outside the part have no effect on the
     * result.
     */
    override def logTransitionProbability(from: A, to: A): Double = {
      proposal.logTransitionProbability(extract(from), extract(to))
    }
  }

  case class Sample(something: String, rps: RenderParameter)

  val proposalSample = new PartsModelProposal[Sample, RenderParameter](
    proposalRenderParameter,
    current => current.rps,
    (current, proposed) => current.copy(rps = proposed))

  /**
   * Scores a whole sample by the wrapped evaluator's log value of its extracted part alone.
   */
  class PartsModelEvaluator[A, PART](evaluator: DistributionEvaluator[PART], extract: A => PART)
      extends DistributionEvaluator[A] {

    override def logValue(sample: A): Double = {
      evaluator.logValue(extract(sample))
    }
  }

  val evalRP: DistributionEvaluator[RenderParameter] = ???
  val evalSample = new PartsModelEvaluator[Sample, RenderParameter](evalRP, current => current.rps)

}

object ConstTDev{
  import scalismo.faces.sampling.face.loggers._
  import scalismo.sampling.loggers.AcceptRejectLogger.implicits._
  val logger = PrintLogger[RenderParameter]()

  logger.subSampled(10)

  /**
   * Returns an instance whose a and b always yield the given arguments.
   */
  def apply(a: Double, b: Double): TDev = {
    // rebinds the arguments so that the members a and b do not shadow them
    ((aa: Double, bb: Double) => new TDev {
      override def a: Double = aa
      override def b: Double = bb
    })(a, b)
  }
}
/**
 * Two read-only values, supplied by implementers or by the factory.
 */
trait TDev {
  def a: Double
  def b: Double
}
