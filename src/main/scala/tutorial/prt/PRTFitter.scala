/*
 * Fits a morphable face model to one photograph by Markov chain Monte Carlo, using a possibly
 * PRT-based renderer. FitTargetData loads the target image and its visible landmarks, rescaled
 * together. PRTFitter.fit first runs a pose-only chain scored by landmarks, saves that start, and
 * then runs the full chain scored by priors and the image likelihood, with proposals pre-filtered
 * by the landmarks. The result leaves the lazy chain through the shared BestSampleLogger, so the
 * chain must be fully consumed before the best sample is read. main builds a disk-cached Lambert
 * renderer from a transfer model and a model file, and fits one target.
 */
package tutorial.prt

import java.io.{File, PrintStream}

import faces.paper.fit.PRTFit
import faces.paper.model.LinearTransferModelIO
import faces.paper.utils.RGBsRGBConversion
import faces.render.prt.parametricrendering.decorators.{PersistentCaching, ProfiledTechnique}
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.parametricrendering.ParametricPrtMoMoRenderer
import faces.render.prt.transfermodelling.parametermodels.LambertParameterModel
import faces.render.prt.transfermodelling.RenderingModel
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.AccessMode.Padded
import scalismo.faces.image.BufferedImageConverter.ConverterRGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.io.{MoMoIO, PixelImageIO, RenderParameterIO, TLMSLandmarksIO}
import scalismo.faces.landmarks.TLMSLandmark2D
import scalismo.faces.parameters._
import scalismo.faces.sampling.face._
import scalismo.faces.sampling.face.evaluators.PixelEvaluators.IsotropicGaussianPixelEvaluator
import scalismo.faces.sampling.face.evaluators.PointEvaluators.IsotropicGaussianPointEvaluator
import scalismo.faces.sampling.face.evaluators.PriorEvaluators.{GaussianExpressionPrior, GaussianShapePrior, GaussianTexturePrior}
import scalismo.faces.sampling.face.evaluators._
import scalismo.faces.sampling.face.loggers.{ImageRenderLogger, ParametersFileBestLogger, PrintLogger}
import scalismo.faces.sampling.face.proposals.ImageCenteredProposal.implicits._
import scalismo.faces.sampling.face.proposals.ParameterProposals.implicits._
import scalismo.faces.sampling.face.proposals._
import scalismo.faces.utils.LanguageUtilities.time
import scalismo.geometry.{Vector, Vector3D, _2D}
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.evaluators.ProductEvaluator
import scalismo.sampling.evaluators.ProductEvaluator.implicits._
import scalismo.sampling.loggers.{BestSampleLogger, ChainStateLogger}
import scalismo.sampling.loggers.ChainStateLogger.implicits._
import scalismo.sampling.loggers.ChainStateLoggerContainer.implicits._
import scalismo.sampling.proposals.{MetropolisFilterProposal, MixtureProposal}
import scalismo.sampling.proposals.MixtureProposal.ProposalGeneratorWithTransition
import scalismo.sampling.proposals.MixtureProposal.implicits._
import scalismo.sampling.{ProposalGenerator, TransitionProbability}
import scalismo.utils.Random

case class FitTargetFiles(targetFn: File, lmFn: File)

case class FitTargetData(target: PixelImage[RGBA], landmarks: IndexedSeq[TLMSLandmark2D])

object FitTargetData {
  /**
   * The image is resampled only when the scale differs from 1.0. Invisible landmarks are dropped,
   * and the rest are scaled about the origin so they stay aligned with the resampled pixels. For
   * example, an 800x600 image at scale 0.5 becomes 400x300, and a landmark at (200,100) moves to
   * (100,50). A failed read throws through get.
   */
  def apply(fitTarget: FitTargetFiles, imageSizeScale: Double): FitTargetData = {
    // load target and landmarks
    val raw = PixelImageIO.read[RGBA](fitTarget.targetFn).get
    val target = if (imageSizeScale == 1.0) raw else
      // toInt truncates, so a width of 801 at scale 0.5 gives 400.
      raw.resample((raw.width*imageSizeScale).toInt, (raw.height*imageSizeScale).toInt)
    val raw1 = TLMSLandmarksIO.read2D(fitTarget.lmFn).get.filter(lm => lm.visible)
    val lms = raw1.map(lm => TLMSLandmark2D(lm.id, (lm.point.toVector * imageSizeScale).toPoint, lm.visible))
    new FitTargetData(target, lms)
  }
}

/**
 * nShpPC, nTexPC and nExpPC cap the model coefficients that are sampled. pixelValueSdev and lmSdev
 * set the widths of the image and landmark likelihoods.
 */
case class PRTFitter(modelRenderer: MoMoRenderer,
                     iterations: Int,
                     withSHLOptimizer: Boolean,
                     withExpressions: Boolean = true,
                     withPoseInitialization: Boolean = true,
                     fixedLM: Boolean = true,
                     withFocalLength: Boolean = false,
                     adaptDistance: Boolean = true,
                     linearColorSpace: Boolean = false,
                     nShpPC: Int = 7, nTexPC: Int = 7, nExpPC: Int = 5,
                     pixelValueSdev: Double = 0.043, lmSdev: Double = 4.0,
                     printStream: PrintStream = scala.Console.out) {


  def fit(targetImage: PixelImage[RGBA], targetLandmarks: IndexedSeq[TLMSLandmark2D], initialization: RenderParameter,
          chainStateLogger: ChainStateLogger[RenderParameter], loggingDirectory: String, loggingSubsampling: Int = iterations / 100)
         (implicit rnd: Random): RenderParameter = {

    // Sizes the camera to the target and truncates the model coefficients to the configured
    // counts, so both chains sample in this reduced space.
    val initDefault = initialization
      .fitToImageSize(targetImage.width, targetImage.height)
      .copy(momo = initialization.momo.withNumberOfCoefficients(nShpPC, nTexPC, nExpPC))

    // evaluators
    val pixelEval = IsotropicGaussianPixelEvaluator(pixelValueSdev)
    // The background model comes from the target's own colours. Pixels the face does not cover are
    // scored against it, not against the rendering.
    val histBGEval = HistogramRGB.fromImageRGBA(targetImage, 25) // estimate background from histogram
    val imageEval = IndependentPixelEvaluator(pixelEval, histBGEval)
    // Standard normal priors on the coefficients. The expression prior is included only when
    // expressions are sampled.
    val priorEval = if(withExpressions) {
      ProductEvaluator(GaussianShapePrior(0, 1), GaussianTexturePrior(0, 1), GaussianExpressionPrior(0, 1))
    } else {
      ProductEvaluator(GaussianShapePrior(0, 1), GaussianTexturePrior(0, 1))
    }
    val allEval = priorEval *
      ImageRendererEvaluator(modelRenderer, imageEval.toDistributionEvaluator(targetImage))
    val pointEval = IsotropicGaussianPointEvaluator[_2D](lmSdev)
    val landmarksEval = LandmarkPointEvaluator(targetLandmarks, pointEval, modelRenderer)

    // loggers
    val mhLogger = PrintLogger[RenderParameter](printStream, "")
    val bestSampleLogger = BestSampleLogger[RenderParameter](allEval)
    // Keeps the file fit-best.rps in the logging directory in step with the best sample by
    // allEval.
    val bestFileLogger = ParametersFileBestLogger[RenderParameter](allEval, new File(s"$loggingDirectory/fit-best.rps"))
    val fitLogger = bestSampleLogger :+ bestFileLogger
    val ld = new File(s"$loggingDirectory/")
    // Creates the logging directory before any logger writes into it. The file loggers above use
    // the same directory.
    ld.mkdirs()
    val imageLogger = ImageRenderLogger(modelRenderer, ld, "mc-").withBackground(targetImage)

    // proposals
    val nRadianceSamples = 100
    // A parametric PRT renderer gets the shadow-aware light proposal; any other renderer gets the
    // plain one. Both read the target through a padding of transparent black, so lookups outside
    // the image border return that colour.
    val lightProposal = modelRenderer match { // light proposal, shadow-aware for PRT renderers
      case rasterizerPrt: ParametricPrtMoMoRenderer[_, _] =>
        PRTFit.lightProposalWithOptionalShadowOptimizer(rasterizerPrt, targetImage.withAccessMode(new Padded(RGBA.BlackTransparent)), withSHLOptimizer, None, nRadianceSamples)
      case _ =>
        PRTFit.lightProposalWithOptionalOptimizer(modelRenderer, targetImage.withAccessMode(new Padded(RGBA.BlackTransparent)), withSHLOptimizer, None, nRadianceSamples)
    }

    val shapeProposal = if (withExpressions) MixtureProposal(PRTFit.momoShapeProposals() + PRTFit.momoExpressProposal())
    else PRTFit.momoShapeProposals()

    val color = colorProposal()
    val texture = PRTFit.momoColorProposal()
    val totalPose = poseProposals(withFocalLength, adaptDistance, modelRenderer)
    // Only the light proposal carries an explicit weight, 2.0. The other three parts are added
    // without one.
    val lightWeight = 2.0

    val proposalsCombined = shapeProposal + color + texture + lightWeight *: lightProposal

    // With fixedLM, every proposal, pose included, must first pass a Metropolis step on the
    // landmark likelihood before the image evaluator sees it. Without it, pose proposals are left
    // out and the pose stays where the initialization put it.
    val proposal = if (fixedLM) {
      MetropolisFilterProposal(MixtureProposal(totalPose + (proposalsCombined)), landmarksEval)
    } else {
      MixtureProposal(proposalsCombined)
    }

    // rendering algorithm and image fitting
    val imageFitter = MetropolisHastings(proposal, allEval)

    // The pose chain is scored by landmarks alone, so it is cheap and independent of the rendered
    // image.
    val poseAndLmEval = landmarksEval // do maximum landmark initialization (pose only)
    val poseFitter = MetropolisHastings(totalPose, poseAndLmEval)

    // initialization by fitting the landmarks
    val init = if(withPoseInitialization) {
      // Runs 5000 pose steps and keeps the visited state with the highest landmark log-likelihood,
      // not the last one.
      time("Landmark initialization fit") {
        poseFitter.iterator(initDefault, mhLogger)
        .take(5000)
        .maxBy(poseAndLmEval.logValue)
      }
    } else {
      initDefault
    }

    // Saves the initialization parameters and its rendering before the long fit, so they can be
    // inspected on their own.
    RenderParameterIO.write(init, new File(s"$loggingDirectory/fitter-lminit.rps")).get

    writeImage(modelRenderer.renderImage(init), s"$loggingDirectory/fitter-lminit.png")

    time("Fitting") {
      // The iterator is lazy, so toIndexedSeq is what actually runs the chain and feeds every
      // logger. The image logger only sees every loggingSubsampling-th sample.
      imageFitter.iterator(init, mhLogger).loggedWith(chainStateLogger :+ fitLogger :+ imageLogger.subSampled(loggingSubsampling max 1)).take(iterations).toIndexedSeq
    }
    // Reads the best sample only after toIndexedSeq has run the chain. With zero iterations
    // nothing is logged, and get throws.
    val best = bestSampleLogger.currentBestSample()
    val bestRendered = modelRenderer.renderImage(best.get)
    writeImage(bestRendered, s"$loggingDirectory/fit-best.png")
    best.get
  }

  /**
   * Mixes three Gaussian colour proposals with first-argument scales of 0.01, 0.001 and 0.0005,
   * weighted 0.2, 0.6 and 0.2, then lifts them to RenderParameter.
   */
  private def colorProposal()(implicit rnd: Random): ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] = {
    // color change only
    val colorC = GaussianColorProposal(RGB(0.01f), 0.01f, RGB(0.0001f))
    val colorF = GaussianColorProposal(RGB(0.001f), 0.01f, RGB(0.0001f))
    val colorHF = GaussianColorProposal(RGB(0.0005f), 0.01f, RGB(0.0001f))
    val mixedColor = MixtureProposal(0.2f *: colorC + 0.6f *: colorF + 0.2f *: colorHF)
    mixedColor.toParameterProposal
  }

  /**
   * With linearColorSpace, converts to sRGB before writing. This applies to the images written by
   * this method, not to those from the image logger.
   */
  private def writeImage(p: PixelImage[RGBA], file: String): Unit = if(linearColorSpace) PixelImageIO.write(RGBsRGBConversion.toSRGB(p), new File(file)).get else PixelImageIO.write(p, new File(file)).get

  /**
   * Its parameters shadow the class fields of the same names; fit passes withFocalLength,
   * adaptDistance and the model renderer.
   */
  def poseProposals(withFocalLength: Boolean, distance: Boolean, landmarksRenderer: ParametricLandmarksRenderer)
                   (implicit rnd: Random): ProposalGeneratorWithTransition[RenderParameter] = {

    // yaw = rotation around the y-axis
    val rotationYaw = MixtureProposal(0.1 *: GaussianRotationProposal(Vector3D.unitY, 0.75) + 0.4 *: GaussianRotationProposal(Vector3D.unitY, 0.1f) + 0.5 *: GaussianRotationProposal(Vector3D.unitY, 0.01f))
    val rotationPitch = MixtureProposal(0.1 *: GaussianRotationProposal(Vector3D.unitX, 0.75) + 0.4 *: GaussianRotationProposal(Vector3D.unitX, 0.1f) + 0.5 *: GaussianRotationProposal(Vector3D.unitX, 0.01f))
    val rotationRoll = MixtureProposal(0.1 *: GaussianRotationProposal(Vector3D.unitZ, 0.75) + 0.4 *: GaussianRotationProposal(Vector3D.unitZ, 0.1f) + 0.5 *: GaussianRotationProposal(Vector3D.unitZ, 0.01f))
    // Chooses yaw, pitch and roll with weights 0.5, 0.3 and 0.2. Each axis mixes coarse (0.75),
    // medium (0.1) and fine (0.01) steps with weights 0.1, 0.4 and 0.5.
    val rotationProposal = MixtureProposal(0.5 *: rotationYaw + 0.3 *: rotationPitch + 0.2 *: rotationRoll).toParameterProposal
    // translation in x-y plane
    val translationC = GaussianTranslationProposal(Vector(300.0,300.0)).toParameterProposal
    val translationF = GaussianTranslationProposal(Vector(50.0,50.0)).toParameterProposal
    val translationHF = GaussianTranslationProposal(Vector(10.0,10.0)).toParameterProposal

    // Favours the smallest translation step, which gets weight 0.6.
    val translationProposal = MixtureProposal(0.2 *: translationC + 0.2 *: translationF + 0.6*: translationHF)

    // move on z-Axis
    val distanceProposalC = new GaussianDistanceProposal(500, withFocalLength).toParameterProposal
    val distanceProposalF = new GaussianDistanceProposal(50, withFocalLength).toParameterProposal
    val distanceProposalHF = new GaussianDistanceProposal(5, withFocalLength).toParameterProposal
    val distanceProposal = MixtureProposal(0.2 *: distanceProposalC + 0.6 *: distanceProposalF + 0.2 *: distanceProposalHF)

    // Scaling proposals join the pose mix only when withFocalLength is set. Distance proposals
    // join only when distance is set, giving four possible mixes.
    val poseMovingNoTransProposal = if(withFocalLength) {
      val scalingProposalC = GaussianScalingProposal(0.15f).toParameterProposal
      val scalingProposalF = GaussianScalingProposal(0.05f).toParameterProposal
      val scalingProposalHF = GaussianScalingProposal(0.01f).toParameterProposal
      val scalingProposal = MixtureProposal(0.2 *: scalingProposalC + 0.6 *: scalingProposalF + 0.2 *: scalingProposalHF)

      if(distance) MixtureProposal(rotationProposal + distanceProposal + scalingProposal)
      else MixtureProposal(rotationProposal + scalingProposal)
    } else {
      if(distance) MixtureProposal(rotationProposal + distanceProposal)
      else MixtureProposal(rotationProposal)
    }

    // Re-centres the pose moves at the named landmark's image position, as given by the renderer.
    // get throws if that landmark cannot be used.
    def centeredAt(landmark: String) = poseMovingNoTransProposal.centeredAt(landmark, landmarksRenderer).get
    val centerREyeProposal = centeredAt("right.eye.corner_outer")
    val centerLEyeProposal = centeredAt("left.eye.corner_outer")
    val centerRLipsProposal = centeredAt("right.lips.corner")
    val centerLLipsProposal = centeredAt("left.lips.corner")

    // Each of the four landmark-centred variants has weight 1, and free translation has weight
    // 0.2.
    MixtureProposal(centerREyeProposal + centerLEyeProposal + centerRLipsProposal + centerLLipsProposal
      + 0.2 *: translationProposal)
  }
}

object PRTFitter {

  def main(args: Array[String]): Unit = {
    scalismo.initialize()
    // A fixed seed makes repeated runs draw the same proposal sequence.
    implicit val rnd = scalismo.utils.Random(1024L)

    val level = "l7"
    // Wraps the Lambert technique with profiling and persistent caching at the given path.
    val technique =
      (LambertTechnique
        .withDecorator(new ProfiledTechnique(_))
        .withDecorator(PersistentCaching(_)) // cache to disk
        .withCachingPath("/home/someuser/work/Code/bfm2017-deluminate/tmp/prt-cache/model-builder-test")
        )

    // Sets 900 occlusion ray samples, no light bounces and 3 SH bands.
    val parameterModel = new LambertParameterModel(technique)
      .withParameterModifier(_.withOcclusionRaycastSamples(900).withLightBounces(0).withShBands(3))

    val tm = LinearTransferModelIO.readTransferModel(new File("/home/someuser/work/Code/bfm2017-deluminate/transferModel/transferModel_model2017-1_no_self_shadowing_bfm_nomouth.h5")).get
    val model = MoMoIO.read(new File("/home/someuser/export/model2017-1_no_self_shadowing_bfm_nomouth.h5")).get
    // The transfer model and the face model are read separately and joined here into one renderer;
    // cached(5) wraps it in a cache of size 5.
    val renderer = RenderingModel(technique)
      .withParameterModel(parameterModel)
      .withTransferModel(tm).getParametricMoMoRenderer(model).cached(5)

    val id = "face_aflw_65202"
    val targetFn = s"/home/someuser/work/Code/phd-experiments/targets/collection/$id/$id.png"
    val landmarksFn = s"/home/someuser/work/Code/phd-experiments/targets/collection/$id/${id}_face0.tlms"

    val targets = FitTargetFiles(new File(targetFn), new File(landmarksFn))
    // Fits at half the image resolution, with landmarks scaled to match.
    val targetData = FitTargetData(targets, 0.5)

    val base = "out/prt-fitting/"
    val outdir = new File(s"$base/scan-$id-woFL-noOpt/")
    outdir.mkdirs()
    val withExpressions = true
    val poseInit = true
    // With poseInit the fit starts from the default square parameters. Otherwise it resumes from
    // fit-best.rps read directly from outdir.
    val init = if(poseInit) if (withExpressions) RenderParameter.defaultSquare else RenderParameter.defaultSquare else RenderParameterIO.read(new File(outdir, "fit-best.rps")).get

    PixelImageIO.write(targetData.target, new File(outdir, "target.png")).get

    // Runs 10000 iterations with the SH optimizer on and all other options at their defaults.
    val fitter = PRTFitter(renderer, 10000, true, withPoseInitialization = poseInit,
      linearColorSpace = false
    )
    // Passes a chain logger that ignores every state. Fit output goes to the tmp subdirectory of
    // outdir.
    val best = fitter.fit(targetData.target, targetData.landmarks, init, new ChainStateLogger[RenderParameter] {
      override def logState(sample: RenderParameter): Unit = {}
    }, outdir.getAbsolutePath + "/tmp/")

    // Writes the best rendering to outdir as best.png, without the sRGB conversion used inside
    // fit.
    PixelImageIO.write(renderer.renderImage(best), new File(outdir, s"best.png")).get
  }
}
