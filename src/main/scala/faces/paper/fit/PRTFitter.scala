/*
 * Fits a face model's render parameters to a target image and its 2D landmarks using Markov chain
 * Monte Carlo. PRTFitter.fit can first run a pose-only chain scored by landmarks. It then runs a
 * Metropolis-Hastings chain over shape, expression, color, light and pose proposals, scored by a
 * Gaussian prior times an image likelihood. A logger keeps the best sample, which is rendered to
 * disk and returned. The companion main loads a model, picks a renderer from its arguments, sends
 * console output to an output directory, runs a fixed-length fit and writes the best render.
 */
package faces.paper.fit

import java.io.File

import faces.paper.fit.PRTFit.{lightProposalWithOptionalOptimizer, lightProposalWithOptionalShadowOptimizer, momoColorProposal, momoExpressProposal, momoShapeProposals, poseProposals}
import faces.paper.model.DefaultRenderingModel
import faces.paper.utils.RGBsRGBConversion.PixelImageRGBExtension
import faces.paper.utils.rerouteOut
import faces.render.prt.parametricrendering.ParametricPrtMoMoRenderer
import faces.render.prt.transfermodelling.RenderingModel
import faces.render.prt.transfermodelling.transfermodels.{ConstantTransferModel, ExactTransferModel}
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.io.{MoMoIO, PixelImageIO, TLMSLandmarksIO}
import scalismo.faces.landmarks.TLMSLandmark2D
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.faces.sampling.face.evaluators.PixelEvaluators.IsotropicGaussianPixelEvaluator
import scalismo.faces.sampling.face.evaluators.PointEvaluators.IsotropicGaussianPointEvaluator
import scalismo.faces.sampling.face.evaluators.PriorEvaluators._
import scalismo.faces.sampling.face.evaluators._
import scalismo.faces.sampling.face.loggers.PrintLogger
import scalismo.faces.sampling.face.proposals.ParameterProposals.implicits._
import scalismo.faces.sampling.face.proposals._
import scalismo.faces.utils.LanguageUtilities.time
import scalismo.geometry._
import scalismo.sampling.algorithms._
import scalismo.sampling.evaluators.ProductEvaluator
import scalismo.sampling.evaluators.ProductEvaluator.implicits._
import scalismo.sampling.loggers._
import scalismo.sampling.loggers.ChainStateLogger.implicits._
import scalismo.sampling.loggers.ChainStateLoggerContainer.implicits._
import scalismo.sampling.proposals.MixtureProposal.implicits._
import scalismo.sampling.proposals.{MetropolisFilterProposal, MixtureProposal}
import scalismo.sampling.{ProposalGenerator, TransitionProbability}
import scalismo.utils.Random

/** Fitting pipeline for the PRT paper */
case class PRTFitter(modelRenderer : MoMoRenderer,
                     iterations : Int,
                     withSHLOptimizer : Boolean,
                     withExpressions : Boolean = true,
                     withPoseInitialization : Boolean = true,
                     fixedLM : Boolean = true,
                     withFocalLength : Boolean = false,
                     linearColorSpace : Boolean = false,
                     nShpPC : Int = 7,
                     nTexPC : Int = 7,
                     nExpPC : Int = 5){

  /**
   * Returns the highest-posterior sample seen by the image chain; best.get throws if the chain
   * logged no sample.
   */
  def fit(targetImage : PixelImage[RGBA],
          targetLandmarks : IndexedSeq[TLMSLandmark2D],
          initialization : RenderParameter,
          chainStateLogger: ChainStateLogger[RenderParameter],
          loggingDirectory: String,
          loggingSubsampling : Int = iterations/100
         )(implicit rnd: Random) : RenderParameter = {
    // Adapts the start to the target's size and sets the coefficient counts to nShpPC, nTexPC and
    // nExpPC, so the chain and the priors work in this smaller space.
    val initDefault = initialization.fitToImageSize(targetImage.width, targetImage.height).copy(momo = initialization.momo.withNumberOfCoefficients(nShpPC, nTexPC, nExpPC))

    // Foreground pixels get a Gaussian color likelihood with deviation 0.043. Background pixels
    // are scored by a 25-bin color histogram of the target itself, with each pixel treated
    // independently.
    val pixelEval = IsotropicGaussianPixelEvaluator(0.043)
    val histBGEval = HistogramRGB.fromImageRGBA(targetImage, 25)
    val imageEval = IndependentPixelEvaluator(ClampedPixelEvaluator(pixelEval), histBGEval)

    // The expression prior is included only when expressions are also proposed at the shape step,
    // so prior and proposals cover the same coefficients.
    val priorEval = if(withExpressions)
      ProductEvaluator(GaussianShapePrior(0.0,1.0), GaussianTexturePrior(0.0,1.0), GaussianExpressionPrior(0.0,1.0))
    else
      ProductEvaluator(GaussianShapePrior(0.0,1.0), GaussianTexturePrior(0.0,1.0))
    // The posterior is the prior times the image likelihood. It also drives bestSampleLogger, so
    // "best" means best under this score, not best landmark fit.
    val allEval = priorEval * ImageRendererEvaluator(modelRenderer, imageEval.toDistributionEvaluator(targetImage))
    // Landmark positions are scored with a 4.0 pixel isotropic Gaussian.
    val pointEval = IsotropicGaussianPointEvaluator[_2D](4.0)
    val landmarksEval = LandmarkPointEvaluator(targetLandmarks, pointEval, modelRenderer)

    val mhLogger = PrintLogger[RenderParameter](Console.out,"")
    val bestSampleLogger = BestSampleLogger[RenderParameter](allEval)

    // Passed to both light proposal builders below.
    val nRadianceSamples = 100

    // proposal distributions
    val lightProposal = modelRenderer match {
      // Case order matters: the parametric PRT renderer is tested first, and the second case takes
      // every other renderer.
      case r: ParametricPrtMoMoRenderer[_, _] => lightProposalWithOptionalShadowOptimizer(r, targetImage, withSHLOptimizer, None, nRadianceSamples)
      case m: MoMoRenderer => lightProposalWithOptionalOptimizer(m, targetImage, withSHLOptimizer, None, nRadianceSamples)
    }

    val shapeProposal = if(withExpressions) MixtureProposal(momoShapeProposals() + momoExpressProposal()) else momoShapeProposals()
    // Mixture weights are normalized, so with weights 1, 1, 1 and 2 the light proposal gets two
    // fifths of the draws.
    val proposalsCombined = shapeProposal + colorProposal() + momoColorProposal() + 2.0*:lightProposal
    val totalPose = poseProposals(withFocalLength, modelRenderer)
    // With fixedLM, pose moves join the mix and each candidate must first pass a Metropolis test
    // against the landmark likelihood before the image is scored. Without it, the image chain
    // never proposes pose, so the pose stays at init.
    val proposal = if(fixedLM) MetropolisFilterProposal(MixtureProposal(totalPose + proposalsCombined), landmarksEval) else MixtureProposal(proposalsCombined)
    val imageFitter = MetropolisHastings(proposal, allEval)

    // A pose-only chain scored only by landmarks, used for initialization.
    val poseFitter = MetropolisHastings(totalPose, landmarksEval)

    // Runs 5000 pose steps and keeps the visited state with the highest landmark log value, not
    // just the last one.
    val init = if(withPoseInitialization) time("Landmark initialization fit"){
      poseFitter.iterator(initDefault, mhLogger).take(5000).maxBy(landmarksEval.logValue)
    } else initDefault

    time("Fitting"){
      // The iterator is lazy, so toIndexedSeq is what actually runs the chain. The sequence is
      // discarded because the loggers record what matters.
      imageFitter.iterator(init, mhLogger).loggedWith(chainStateLogger :+ bestSampleLogger).take(iterations).toIndexedSeq
    }

    val best = bestSampleLogger.currentBestSample()
    // Renders the best sample and saves it to fit-best.png in the logging directory.
    val bestRendered = modelRenderer.renderImage(best.get)
    writeImage(bestRendered, loggingDirectory+"/fit-best.png")

    best.get
  }

  /**
   * Mixes three Gaussian color steps (coarse, fine and very fine) with weights 0.2, 0.6 and 0.2.
   * Then it lifts this color-only proposal to a full RenderParameter proposal.
   */
  private def colorProposal()(implicit rnd: Random): ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] = {
    val updateProposalC = GaussianColorProposal(RGB(0.01f),0.01f,RGB(0.0001f))
    val updateProposalF = GaussianColorProposal(RGB(0.001f),0.01f,RGB(0.0001f))
    val updateProposalHF = GaussianColorProposal(RGB(0.0005f),0.01f,RGB(0.0001f))
    PartialParameterProposal(MixtureProposal(0.2f *: updateProposalC +  0.6f *: updateProposalF + 0.2f *: updateProposalHF))(ColorAsFullParameter).toParameterProposal
  }

  // convenience method to write byte images
  private def writeImage(p: PixelImage[RGBA], file: String): Unit = {
    // In linear mode the image is converted to sRGB before writing. A failed write throws through
    // .get.
    if(linearColorSpace) PixelImageIO.write(p.sRGB, new File(file), BufferedImageConverter.ConverterRGBA).get
    else PixelImageIO.write(p, new File(file), BufferedImageConverter.ConverterRGBA).get
  }
}
object PRTFitter {

  // create a standalone fitter
  def main(args: Array[String]) {
    scalismo.initialize()
    // A fixed seed makes repeated runs take the same chain.
    implicit val rnd = scalismo.utils.Random(1024L)

    val level = "l6"
    val modelFn = new File(s"/export/faces/model/model2015.1/model/model2015-1_${level}_face12_rms.h5")
    val model = MoMoIO.read(modelFn).get

    val modelRenderer = MoMoRenderer(model, RGBA.BlackTransparent).cached(5)
    val meanTransferModelRenderer = DefaultRenderingModel.withMeanTransfer(model)
    val fullySimulatedTransferModelRenderer = DefaultRenderingModel.withExactTransfer(model)

    // "standard" and a missing argument select the plain renderer, "fullsimulated" selects exact
    // transfer, and any other value selects mean transfer.
    val renderer: MoMoRenderer = if (args.length > 0) {
      args(0) match {
        case "standard" => modelRenderer
        case "fullsimulated" => fullySimulatedTransferModelRenderer
        case _ => meanTransferModelRenderer
      }
    } else modelRenderer

    // The second argument names the target image and landmark file; it defaults to one fixed
    // target.
    val id = if (args.length < 2) "artificial_1043" else args(1)

    val targetFn = s"/home/user01/work/Code/faces-scala-prt/fit/targets/artificial/simulated-side-light-scan/${id}.png"
    val landmarksFn = s"/home/user01/work/Code/faces-scala-prt/fit/targets/artificial/simulated-side-light-scan/${id}.tlms"

    // The output folder name depends on the renderer's transfer model type, so results from
    // different renderers stay apart.
    val outdir = renderer match {
      case ParametricPrtMoMoRenderer(_, m: RenderingModel.DefaultRenderingModel[_, _], _, _) => m.transferModel match {
        case _: ConstantTransferModel => new File(s"/export/storage01/user01/experiments/prt-fitting/scan-${id}-woFL-noOpt/meanTransfer_new_${level}_" + 0 + "/")
        case _: ExactTransferModel[_, _] => new File(s"/export/storage01/user01/experiments/prt-fitting/scan-${id}-woFL-noOpt/fullSimulatedTransfer_${level}_" + 0 + "/")
      }
      case _ => new File(s"/export/storage01/user01/experiments/prt-fitting/scan-${id}-woFL-noOpt/standard_${level}/")
    }

    // Kept so console output can be set back before the final result is written.
    val outOriginal = Console.out
    rerouteOut(outdir)

    val withExpressions = true
    val init = if (withExpressions) RenderParameter.defaultSquare else RenderParameter.defaultSquare

    val targetOrig = PixelImageIO.read[RGBA](new File(targetFn), BufferedImageConverter.ConverterRGBA).get
    // Only visible landmarks whose id the renderer knows are kept, so the landmark evaluator
    // compares only points it can render.
    val targetLMListOrig = TLMSLandmarksIO.read2D(new File(landmarksFn)).get.filter(lm => lm.visible && renderer.hasLandmarkId(lm.id))

    // 10000 iterations without the light optimizer, other options at their defaults, and a chain
    // state logger that does nothing.
    val best = PRTFitter(
      renderer,
      iterations = 10000,
      withSHLOptimizer = false
    ).fit(
      targetOrig,
      targetLMListOrig,
      init,
      new ChainStateLogger[RenderParameter] { override def logState(sample: RenderParameter): Unit = {} },
      outdir.getAbsolutePath
    )

    // write results
    Console.setOut(outOriginal)
    // Writes best.png next to fit-best.png. Unlike writeImage, no sRGB conversion is applied here.
    PixelImageIO.write[RGBA](renderer.renderImage(best), new File(outdir, "best" + ".png"), BufferedImageConverter.ConverterRGBA).get
  }
}
