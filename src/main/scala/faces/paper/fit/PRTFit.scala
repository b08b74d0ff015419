/*
 * Fits a 3D morphable face model to one target image and its 2D landmarks by Metropolis-Hastings
 * sampling, then writes the best parameters and renderings to an output directory. main picks a
 * renderer from the arguments (plain, mean-transfer or exact-transfer PRT) and hands it to
 * fitScriptWithOptions. That method builds the image, prior and landmark evaluators, loggers and
 * proposals, then runs two chains in order. A landmark-only pose chain picks a starting point, and
 * the full image chain starts from it. The remaining methods are factories for the weighted
 * mixture proposals that both chains draw from.
 */
package faces.paper.fit

import java.io.File

import faces.paper.fit.deluminate.{SelfOcclusionSphericalHarmonicsOptimizer, ShadowSHLightSolverProposal}
import faces.paper.gamma.GammaImageLogger
import faces.paper.model.DefaultRenderingModel
import faces.paper.utils.rerouteOut
import faces.paper.utils.RGBsRGBConversion._
import faces.render.prt.parametricrendering.ParametricPrtMoMoRenderer
import faces.render.prt.transfermodelling.RenderingModel
import faces.render.prt.transfermodelling.transfermodels.{ConstantTransferModel, ExactTransferModel}
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.deluminate.SphericalHarmonicsOptimizer
import scalismo.faces.image.PixelImage
import scalismo.faces.io.{PixelImageIO, RenderParameterIO, MoMoIO, TLMSLandmarksIO}
import scalismo.faces.landmarks.TLMSLandmark2D
import scalismo.faces.mesh.MeshSurfaceSampling
import scalismo.faces.parameters.{Pose, RenderParameter}
import scalismo.faces.sampling.face.evaluators.PixelEvaluators.IsotropicGaussianPixelEvaluator
import scalismo.faces.sampling.face.evaluators.PointEvaluators.IsotropicGaussianPointEvaluator
import scalismo.faces.sampling.face.evaluators.PriorEvaluators.{GaussianExpressionPrior, GaussianShapePrior, GaussianTexturePrior}
import scalismo.faces.sampling.face.evaluators._
import scalismo.faces.sampling.face.loggers._
import scalismo.faces.sampling.face.proposals.ImageCenteredProposal.implicits._
import scalismo.faces.sampling.face.{MoMoRenderer, ParametricModel}
import scalismo.faces.sampling.face.proposals.ParameterProposals.implicits._
import scalismo.faces.sampling.face.ParametricImageRenderer
import scalismo.faces.sampling.face.ParametricLandmarksRenderer
import scalismo.faces.sampling.face.proposals.SphericalHarmonicsLightProposals._
import scalismo.faces.sampling.face.proposals._
import scalismo.faces.utils.LanguageUtilities
import scalismo.geometry.{Dim, Point, Vector, Vector3D, _2D}
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.evaluators.ProductEvaluator
import scalismo.sampling.evaluators.ProductEvaluator.implicits._
import scalismo.sampling.loggers.BestSampleLogger
import scalismo.sampling.loggers.ChainStateLogger.implicits._
import scalismo.sampling.loggers.ChainStateLoggerContainer.implicits._
import scalismo.sampling.proposals.MetropolisFilterProposal
import scalismo.sampling.proposals.MixtureProposal.implicits._
import scalismo.sampling.proposals.MixtureProposal
import scalismo.sampling.{ProposalGenerator, TransitionProbability}
import scalismo.utils.Random

/**
  * Main fitting script for validation.
  * Variants can be run by passing command arguments.
  * The input is hard coded.
  */
object PRTFit {

  //rescale the image but also the landmarks
  def scaleImageWithLandmarks(img : PixelImage[RGBA], lms : IndexedSeq[TLMSLandmark2D], factor : Double) : (PixelImage[RGBA], IndexedSeq[TLMSLandmark2D]) = {

    println(factor)
    // Width and height are truncated by toInt, so with factor 0.5 a 641x480 image becomes 320x240.
    val scaledImg =  img.resample((img.width * factor).toInt, (img.height * factor).toInt).buffer
    // Landmark coordinates are scaled by the same factor so they stay on the same image features,
    // e.g. (100, 50) becomes (50, 25) at factor 0.5; id and visibility are kept.
    val scaledLMs = lms.map( lm => TLMSLandmark2D(lm.id, Point(lm.point.x * factor, lm.point.y * factor), lm.visible) )
    (scaledImg, scaledLMs)
  }

  //Fits a face model to an image, all required inputs are parameters. Give reasonable defaults for those you don't want to experiment with.
  def fitScriptWithOptions(targetFn: String
                           , lmFn: String
                           , outputDir: String
                           , modelRenderer: ParametricImageRenderer[RGBA] with ParametricModel //used for image fitting step (can be PRT)
                           , landmarksRenderer: ParametricLandmarksRenderer                   //extracts landmarks (i.e. from the shape model)
                           , transferModelRenderer: Option[ParametricPrtMoMoRenderer[_,_]]    //if defined, SH estimation will consider light self occlusion
                           , iterations: Int                                                  //nr. of MCMC iterations
                           , subsample: Int                                                   //saves intermediate results to out folder every x steps
                           , init: RenderParameter
                           , withSHLOptimizer: Boolean
                           , withExpressions: Boolean = true                                 //the shape proposals optimize expression and identity
                           , withPoseInitialization: Boolean = true                          //an initialization step prior to sampling is performed
                           , fixedLM : Boolean = true                                        //fixes the landmarks
                           , withFocalLength : Boolean = false                               //include the focal length param into the optimization (careful with bad initialization)
                           , gammaCorrect : Boolean = false                                  //does image blending inside the linear RGB space and writes output with gamma
                           , nShpPC : Int = 7, nTexPC : Int = 7, nExpPC : Int = 5            //if you want to use less than the maximum number of PCs
                           , writeImages : Boolean = true
                          )(implicit rnd: Random): Option[RenderParameter] = {

    //saves some diagnostic images
    def writeImage(p: PixelImage[RGBA], file: String) : Unit = {
      // With writeImages false this helper writes nothing, but the parameter files further down
      // are still written.
      if (writeImages) {
        // With gammaCorrect the images live in linear RGB and are converted back to sRGB only when
        // written; otherwise they are written unchanged.
        if (!gammaCorrect) {
          PixelImageIO.write(p, new File(file)).get
        }
        else {
          PixelImageIO.write(p.sRGB, new File(file)).get
        }
      }
    }

    println(targetFn)
    // The target is moved to linear RGB here when gammaCorrect is set, so every later evaluation
    // and blend works in that space.
    val targetOrig = if (gammaCorrect) PixelImageIO.read[RGBA](new File(targetFn)).get.linear else PixelImageIO.read[RGBA](new File(targetFn)).get
    // Only landmarks that are visible and whose id the landmark renderer can produce are kept;
    // others could not be compared with a model point.
    val targetLMListOrig = TLMSLandmarksIO.read2D(new File(lmFn)).get.filter(lm => lm.visible && landmarksRenderer.hasLandmarkId(lm.id))

    val target = targetOrig
    val targetLM = targetLMListOrig
      
    // fit the initial parameters to the image size
    val initDefault = init
      .fitToImageSize(target.width, target.height)

    writeImage(target, s"$outputDir/target.png")

    // --------------------  evaluators  ----------------------

    // pixel and prior evaluators
    val sdev = 0.043f
    // Isotropic Gaussian likelihood on per-pixel colour differences with standard deviation 0.043;
    // colours are assumed to lie in [0, 1].
    val pixelEval = new IsotropicGaussianPixelEvaluator(sdev)
    // A 25-bin colour histogram of the target serves as the background model given to the
    // independent pixel evaluator.
    val histBGEval = HistogramRGB.fromImageRGBA(target, 25)
    val imageEval = IndependentPixelEvaluator(new ClampedPixelEvaluator(pixelEval), histBGEval)
    // With expressions the prior also covers expression coefficients, so expression proposals are
    // penalised too.
    val priorEval = if (withExpressions) {
      ProductEvaluator(
        GaussianShapePrior(0, 1.0)
        , GaussianTexturePrior(0, 1.0)
        , GaussianExpressionPrior(0, 1.0)
      )
    } else {
      ProductEvaluator(
        GaussianShapePrior(0, 1.0)
        , GaussianTexturePrior(0, 1.0)
      )
    }

    // Full posterior used by the image chain: the product of the coefficient priors and the image
    // likelihood of the rendered sample against the target.
    val allEval = priorEval *
      ImageRendererEvaluator(modelRenderer, imageEval.toDistributionEvaluator(target))

    // landmarks evaluator
    val pointEval = new IsotropicGaussianPointEvaluator[_2D](4.0)(Dim.TwoDSpace)
    // Scores a sample by the distance between its projected model landmarks and the target
    // landmarks, with a standard deviation of 4 pixels.
    val landmarksEval = LandmarkPointEvaluator(targetLM, pointEval, landmarksRenderer)

    // --------------------  loggers   ----------------------
    // a logger for the Metropolis-Hastings algorithm
    // renders current sample to image file in regular intervals

    val imageLogger = if (gammaCorrect) {
      // The gamma variant uses the same output directory and "mc-" prefix as the plain image
      // logger.
      new GammaImageLogger(modelRenderer, new File(outputDir + "/"), "mc-").withBackground(target)
    } else {
      new ImageRenderLogger(modelRenderer, new File(outputDir + "/"), "mc-").withBackground(target)
    }
    val printLogger = PrintLogger(Console.out, "").verbose
    val mhLogger = printLogger

    // a logger selecting the best fit so far, writing it
    val bestFileLogger = ParametersFileBestLogger(allEval, new File(outputDir+"/fit-best.rps"))
    // Keeps the highest-scoring sample under allEval in memory; its value becomes the result of
    // this method.
    val bestSampleLogger = BestSampleLogger(allEval)

    val fitFileLogger = ParametersFileLogger(new File(outputDir + "/"), "mc-")

    // --------------------  proposals ----------------------
    
    // light
    val nRadianceSamples = 100
    // Without a PRT renderer the plain SH light proposals are used; with one, the shadow-aware
    // optimiser replaces the plain SH solver. Both draw 100 surface points per estimate.
    val lightProposal : ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] = transferModelRenderer.fold(
      lightProposalWithOptionalOptimizer(modelRenderer, target, withSHLOptimizer, None, nRadianceSamples)
    )( x => lightProposalWithOptionalShadowOptimizer(x, target, withSHLOptimizer, None, nRadianceSamples) )

    // shape and expression changes affect both shape and texture (PCA)
    val shapeProposal = if (withExpressions) {
      // Shape and expression proposals get equal weight in this mixture.
      MixtureProposal(momoShapeProposals() + momoExpressProposal())
    } else {
      momoShapeProposals()
    }

    // color transform proposal
    val color = MixtureProposal(0.2f *: GaussianColorProposal(RGB(0.01f), 0.01f, RGB(0.0001f)) +
      0.6f *: GaussianColorProposal(RGB(0.001f), 0.01f, RGB(0.0001f)) +
      0.2f *: GaussianColorProposal(RGB(0.0005f), 0.01f, RGB(0.0001f)))
      .toParameterProposal

    // Texture coefficient proposals, mixed with the colour transform above.
    val texture = momoColorProposal()

    // camera proposal
    val totalPose = poseProposals(withFocalLength, landmarksRenderer)

    // assemble total proposal: always change one of the groups
    // quite a naive setup, proposal balance requires quite some tuning
    val lightWeight = 2.0
    // Mixture weights are relative: shape, colour and texture count 1 each and light 2, so light
    // changes are picked 2 times in 5.
    val proposalsCombined = shapeProposal + color + texture + lightWeight *: lightProposal
    val proposal: ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] = if (fixedLM){
      // Pose joins the mixture only here, making light 2 of 6. The filter rejects any proposal
      // that worsens the landmark fit too much before the image evaluator sees it.
      MetropolisFilterProposal(MixtureProposal(totalPose + proposalsCombined), landmarksEval) //the filter proposal only accepts samples in which landmarks are still satisfied (no regard for image evaluation)
    } else {
      // Without fixedLM no pose proposals are included, so the camera stays where the landmark
      // initialisation left it.
      MixtureProposal(proposalsCombined)
    }

    // build fitters (samplers)
    val imageFitter = MetropolisHastings(proposal, allEval)
    val poseAndLmEval = landmarksEval
    // The pose chain is judged only by landmarks, which needs no rendering of the image and is
    // therefore cheap per step.
    val poseFitter = MetropolisHastings(totalPose, poseAndLmEval)

    // --------------------  fitting  ----------------------
    // now we start the actual model fitting
    // first we try to find a good starting point by matching the landmark positions only
    // then we run MH to match the texture as well

    println("Everything setup. starting fitter ...")
    // Cuts the model to the first nShpPC, nTexPC and nExpPC coefficients (7, 7, 5 by default)
    // before any sampling, so both chains work in this smaller space.
    val init10 = initDefault.copy(momo = initDefault.momo.withNumberOfCoefficients(nShpPC, nTexPC, nExpPC))
    // search for good initial parameters using landmarks
    // best of 5000 samples
    val bestLM = if (withPoseInitialization) {
      val initLMSamples = LanguageUtilities.time("lm init"){
        // The iterator is lazy; take plus toIndexedSeq forces exactly 5000 pose steps, each logged
        // to the console by mhLogger.
        poseFitter.iterator(init10, mhLogger).take(5000).toIndexedSeq
      }

      val lmScores = initLMSamples.map(rps => {
        // Re-scores each stored sample with the landmark evaluator so the best one can be chosen,
        // not merely the last state of the chain.
        val lmProb = poseAndLmEval.logValue(rps)
        (lmProb, rps)
      })
      lmScores.maxBy(_._1)._2
    } else {
      init10
    }
    
    // The starting point of the image chain is saved so the two fitting stages can be compared.
    RenderParameterIO.write(bestLM, new File(outputDir + "/fitter-lminit.rps")).get
    writeImage(modelRenderer.renderImage(bestLM),s"$outputDir/fitter-lminit.png")

    // start image fitter from best sample after initializer
    val fitsamples = LanguageUtilities.time("sampling") {
      // Forcing the iterator with toIndexedSeq runs all iterations and drives the loggers, e.g.
      // 10000 iterations with subsample 20 render 500 intermediate images.
      imageFitter.iterator(bestLM, mhLogger)
        .loggedWith(imageLogger.subSampled(subsample) :+ bestFileLogger :+ bestSampleLogger)
        .take(iterations).toIndexedSeq
    }

    // done fitting
    val best = bestSampleLogger.currentBestSample()
    // The result is rendered again with the same model renderer to write the final image.
    val bestRendered = modelRenderer.renderImage(best.get)
    writeImage(bestRendered, s"$outputDir/fit-best.png")

    best
  }

  // --------------------  texture/color proposals  ----------------------

  def momoColorProposal()(implicit random: Random) = {
    // Four texture proposals: coarse, fine and very fine Gaussian steps (0.20, 0.10, 0.025) plus a
    // caricature scaling step.
    val textureC = GaussianMoMoColorProposal(0.20f)
    val textureF = GaussianMoMoColorProposal(0.10f)
    val textureHF = GaussianMoMoColorProposal(0.025f)
    val textureScale = GaussianMoMoColorCaricatureProposal(0.20f)
    // Weights 0.1, 0.5, 0.2 and 0.2 sum to 1, so most steps are the 0.10 fine moves.
    MixtureProposal(0.1f *: textureC + 0.5f *: textureF + 0.2 *: textureHF + .2f *: textureScale).toParameterProposal
  }

  // --------------------  shape proposals  ----------------------
  def momoShapeProposals()(implicit random: Random) = {
    val shapeC = GaussianMoMoShapeProposal(0.20f)
    val shapeF = GaussianMoMoShapeProposal(0.10f)
    val shapeHF = GaussianMoMoShapeProposal(0.025f)
    val shapeScaleProposal = GaussianMoMoShapeCaricatureProposal(0.20f)
    // Same coarse-to-fine scheme and weights as the texture proposals, applied to shape
    // coefficients.
    MixtureProposal(0.1f *: shapeC + 0.5f *: shapeF + 0.2f *: shapeHF + 0.2f *: shapeScaleProposal).toParameterProposal
  }

  def momoExpressProposal()(implicit random: Random) = {
    val expressionC = GaussianMoMoExpressionProposal(0.20f)
    val expressionF = GaussianMoMoExpressionProposal(0.10f)
    val expressionHF = GaussianMoMoExpressionProposal(0.025f)
    val expressionScaleProposal = GaussianMoMoExpressionCaricatureProposal(0.20f)
    // Same scheme again for expression coefficients; only used when expressions are enabled.
    MixtureProposal(0.1f *: expressionC + 0.5f *: expressionF + 0.2f *: expressionHF + 0.2f *: expressionScaleProposal).toParameterProposal
  }

  // --------------------  light proposals  ----------------------
  def makeLightSet(f : Double)(implicit rnd: Random) = {
    // Every step size is multiplied by f, e.g. f = 2 gives a perturbation of 0.002 and an
    // intensity step of 0.2.
    val lightSHPert = SHLightPerturbationProposal(0.001f*f, perturbAmbient = true)
    val lightSHIntensity = SHLightIntensityProposal(0.1f*f)
    val lightSHBandMixter = SHLightBandEnergyMixer(0.1f*f)
    val lightSHSpatial = SHLightSpatialPerturbation(0.05f*f)
    val lightSHColor = SHLightColorProposal(0.01f*f)
    // The five light moves enter unweighted, so each is picked with probability 1/5.
    MixtureProposal(
      lightSHSpatial + //these proposals change the spatial distribution of energy in SH bands
        lightSHBandMixter +
        lightSHIntensity +
        lightSHPert +
        lightSHColor
    )
  }

  // --------------------  pose/camera proposals  ----------------------

  def poseProposals(withFocalLength : Boolean, landmarksRenderer: ParametricLandmarksRenderer)(implicit rnd: Random) = {

    // Rotation about the y axis with coarse, intermediate and fine standard deviations, picked
    // with weights 0.1, 0.4 and 0.5.
    val rotationYaw = {
      val yawProposalC = GaussianRotationProposal(Vector3D.unitY, 0.75)
      val yawProposalI = GaussianRotationProposal(Vector3D.unitY, 0.10f)
      val yawProposalF = GaussianRotationProposal(Vector3D.unitY, 0.01f)
      MixtureProposal(0.1 *: yawProposalC + 0.4 *: yawProposalI + 0.5 *: yawProposalF)
    }
    val rotationPitch = {
      val pitchProposalC = GaussianRotationProposal(Vector3D.unitX, 0.75)
      val pitchProposalI = GaussianRotationProposal(Vector3D.unitX, 0.10f)
      val pitchProposalF = GaussianRotationProposal(Vector3D.unitX, 0.01f)
      MixtureProposal(0.1 *: pitchProposalC + 0.4 *: pitchProposalI + 0.5 *: pitchProposalF)
    }
    val rotationRoll = {
      val rollProposalC = GaussianRotationProposal(Vector3D.unitZ, 0.75)
      val rollProposalI = GaussianRotationProposal(Vector3D.unitZ, 0.10f)
      val rollProposalF = GaussianRotationProposal(Vector3D.unitZ, 0.01f)
      MixtureProposal(0.1 *: rollProposalC + 0.4 *: rollProposalI + 0.5 *: rollProposalF)
    }
    // Yaw is proposed most often (0.5), then pitch (0.3) and roll (0.2).
    val rotationProposal = MixtureProposal(0.5 *: rotationYaw + 0.3 *: rotationPitch + 0.2 *: rotationRoll).toParameterProposal

    // note: these numbers strongly depend on image size, camera distance, etc
    // best to adjust them online by looking at the acceptance ratio of the pose fitter
    val translationC = GaussianTranslationProposal(Vector(300.0, 300.0)).toParameterProposal
    // Translation steps are in image units, so they must be rescaled if the image size changes.
    val translationF = GaussianTranslationProposal(Vector(50.0, 50.0)).toParameterProposal
    val translationHF = GaussianTranslationProposal(Vector(10.0, 10.0)).toParameterProposal

    val translationProposal = MixtureProposal(0.2 *: translationC + 0.2 *: translationF + 0.6 *: translationHF)

    // the distance proposal depends on the estimated face size for the current sample
    // i.e. adjust the it to the size of the face
    val distanceProposalC = new GaussianDistanceProposal(500, withFocalLength).toParameterProposal
    val distanceProposalF = new GaussianDistanceProposal(50, withFocalLength).toParameterProposal
    val distanceProposalHF = new GaussianDistanceProposal(5, withFocalLength).toParameterProposal
    // Camera distance moves, with the 50-unit step chosen 60% of the time.
    val distanceProposal = MixtureProposal(0.2 *: distanceProposalC + 0.6 *: distanceProposalF + 0.2 *: distanceProposalHF)

    // Focal-length scaling joins rotation and distance only when requested; a poor initial camera
    // can then drift far off.
    val poseMovingNoTransProposal = if (withFocalLength) {
      // parameters for focal length optimization
      val scalingProposalC = GaussianScalingProposal(0.15f).toParameterProposal
      val scalingProposalF = GaussianScalingProposal(0.05f).toParameterProposal
      val scalingProposalHF = GaussianScalingProposal(0.01f).toParameterProposal
      val scalingProposal = MixtureProposal(0.2 *: scalingProposalC + 0.6 *: scalingProposalF + 0.2 *: scalingProposalHF)
       MixtureProposal(rotationProposal + distanceProposal + scalingProposal)
    } else {
       MixtureProposal(rotationProposal + distanceProposal)
    }

     //the image centered proposal centers the model in the image everytime allowing larger jumps while keping good acceptance prob.
    val centerREyeProposal = poseMovingNoTransProposal.centeredAt("right.eye.corner_outer", landmarksRenderer).get
    val centerLEyeProposal = poseMovingNoTransProposal.centeredAt("left.eye.corner_outer", landmarksRenderer).get
    val centerRLipsProposal = poseMovingNoTransProposal.centeredAt("right.lips.corner", landmarksRenderer).get
    val centerLLipsProposal = poseMovingNoTransProposal.centeredAt("left.lips.corner", landmarksRenderer).get

    //choose a centering proposal
    MixtureProposal(
      centerREyeProposal +
      centerLEyeProposal +
      centerRLipsProposal +
      centerLLipsProposal +
      0.2 *: translationProposal
    )
  }

  // --------------------  light proposals  ----------------------
  def lightProposalWithOptionalOptimizer(modelRenderer: ParametricModel
                                         , target: PixelImage[RGBA], withSHLOptimizer: Boolean
                                         , estimateAtMask: Option[scalismo.mesh.MeshSurfaceProperty[Double]], amountOfPoints: Int)
                                        (implicit rnd: Random): ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] = {

    val shOptimizerProposal = {
      val shOpt = SphericalHarmonicsOptimizer(modelRenderer, target)
      // Chooses where on the mesh lighting is estimated: weighted by the given mask, or uniformly
      // over the surface when no mask is passed.
      val pointSampler : scalismo.mesh.TriangleMesh3D => IndexedSeq[(scalismo.mesh.TriangleId, scalismo.mesh.BarycentricCoordinates)] = estimateAtMask match {
        case Some(property) =>
          mesh: scalismo.mesh.TriangleMesh3D => MeshSurfaceSampling.sampleAccordingToMask(property, amountOfPoints, mesh)
        case None =>
          mesh: scalismo.mesh.TriangleMesh3D => MeshSurfaceSampling.sampleUniformlyOnSurface(amountOfPoints, mesh) //or uniform sampling
      }
      // A data-driven proposal that solves for SH light from colours at the sampled points instead
      // of making a random step.
      SHLightSolverProposal(shOpt, pointSampler)
    }

    // Four equally weighted light sets whose step sizes range from 2 down to 0.1 times the base
    // values.
    val light = MixtureProposal(
      0.25f *: makeLightSet(2.0) +
        0.25f *: makeLightSet(1.0) +
        0.25f *: makeLightSet(0.5) +
        0.25f *: makeLightSet(0.1)
    )

    // With the optimiser, random light moves and the solver are picked in a 5 to 1 ratio (the
    // weights sum to 1).
    if (withSHLOptimizer) {
      MixtureProposal(0.8333333f *: light.toParameterProposal +
        0.16666667f *: shOptimizerProposal)
        .toParameterProposal
    } else {
      light.toParameterProposal
    }
  }

  def lightProposalWithOptionalShadowOptimizer(modelRenderer: ParametricPrtMoMoRenderer[_,_]
                                               , target: PixelImage[RGBA]
                                               , withSHLOptimizer: Boolean
                                               , estimateAtMask: Option[scalismo.mesh.MeshSurfaceProperty[Double]], amountOfPoints: Int)
                                              (implicit rnd: Random) : ProposalGenerator[RenderParameter] with TransitionProbability[RenderParameter] = {

    //shadow aware SH estimator
    val shOptimizerProposal = {
      // Same construction as the plain version, but the solver takes the PRT renderer so light
      // estimation accounts for self-occlusion.
      val shOpt = new SelfOcclusionSphericalHarmonicsOptimizer(modelRenderer, target)
      val pointSampler : scalismo.mesh.TriangleMesh3D => IndexedSeq[(scalismo.mesh.TriangleId, scalismo.mesh.BarycentricCoordinates)] = estimateAtMask match {
        case Some(property) =>
          mesh: scalismo.mesh.TriangleMesh3D => MeshSurfaceSampling.sampleAccordingToMask(property, amountOfPoints, mesh)
        case None =>
          mesh: scalismo.mesh.TriangleMesh3D => MeshSurfaceSampling.sampleUniformlyOnSurface(amountOfPoints, mesh) // or uniform sampling
      }
      ShadowSHLightSolverProposal(shOpt, pointSampler)
    }

    val light = MixtureProposal(
      0.25f *: makeLightSet(2.0) +
        0.25f *: makeLightSet(1.0) +
        0.25f *: makeLightSet(0.5) +
        0.25f *: makeLightSet(0.1)
    )

    // Same 5 to 1 split between random light moves and the shadow-aware solver as in the plain
    // variant.
    if (withSHLOptimizer) {
      MixtureProposal(0.8333333f *: light.toParameterProposal +
        0.16666667f *: shOptimizerProposal)
        .toParameterProposal
    } else {
      light.toParameterProposal
    }
  }

  // coarse to fine rotations around a single axis
  private def rotationAxisProposal(axis: Vector3D)(implicit rnd: Random): MixtureProposal.SymmetricProposalGeneratorWithTransition[Pose] = {
    // Standard deviations 0.75, 0.10 and 0.01 with weights 0.1, 0.4 and 0.5, as in poseProposals.
    val rotProposalC = GaussianRotationProposal(axis, 0.75)
    val rotProposalI = GaussianRotationProposal(axis, 0.10f)
    val rotProposalF = GaussianRotationProposal(axis, 0.01f)
    MixtureProposal(0.1 *: rotProposalC + 0.4 *: rotProposalI + 0.5 *: rotProposalF)
  }

  // mixes weighted partial proposals into one proposal on the full parameters
  private def mixProposals[A, B, C](prop: A => ProposalGenerator[B], params: (A, Double)*)(implicit converter: PartialToFullParameterConverter[B], rnd: Random): ProposalGenerator[RenderParameter] = {
    // Wraps each partial proposal so it acts on full RenderParameter values and scales it by its
    // weight; reduce needs at least one (value, weight) pair.
    val proposalSum = params.map { case (p, d) =>
      d *: NakedPartialParameterProposal(prop(p)).toParameterProposal
    }.reduce(_ + _)
    MixtureProposal(proposalSum)
  }

  def main(args: Array[String]) : Unit = {

    scalismo.initialize()
    // A fixed seed makes the sampling repeatable across runs with the same arguments.
    implicit val rnd = scalismo.utils.Random(1024)

    val level = "l6"
    val modelFn = new File(s"/export/faces/model/model2015.1/model/model2015-1_${level}_face12_rms.h5")

    val model = MoMoIO.read(modelFn).get
    // The plain renderer draws on a transparent black background.
    val modelRenderer = MoMoRenderer(model,RGBA.BlackTransparent).cached(5)
    val meanTransferModelRenderer = DefaultRenderingModel.withMeanTransfer(model)
    val fullySimulatedTransferModelRenderer = DefaultRenderingModel.withExactTransfer(model)

    // The first argument picks the renderer: "standard" gives the plain renderer, "fullsimulated"
    // the exact-transfer PRT renderer, any other value the mean-transfer one, and no argument the
    // plain one.
    val renderer = if (args.length > 0) {
      args(0) match {
        case "standard" => modelRenderer
        case "fullsimulated" => fullySimulatedTransferModelRenderer
        case _ => meanTransferModelRenderer
      }
    } else {
      modelRenderer
    }

    // The second argument selects the target by id, and the image and landmark file names are
    // derived from it.
    val id = if (args.length < 2) "artificial_1043" else args(1)
    val targetFn = s"/home/user01/work/Code/faces-scala-prt/fit/targets/artificial/simulated-side-light-scan/${id}.png"
    val landmarksFn = s"/home/user01/work/Code/faces-scala-prt/fit/targets/artificial/simulated-side-light-scan/${id}.tlms"

    val base = s"/export/comoros/user01/experiments/prt-fitting"
    // The output directory is chosen by the transfer model inside a PRT renderer; the plain
    // renderer goes to the standard folder.
    val outdir = renderer match {
      case ParametricPrtMoMoRenderer(_, renderModel: RenderingModel.DefaultRenderingModel[_,_], _, _) => renderModel match {
        case RenderingModel.DefaultRenderingModel(_, _, _: ConstantTransferModel) => new File(s"$base/scan-$id-woFL-noOpt/meanTransfer_new_${level}_0/")
        case RenderingModel.DefaultRenderingModel(_, _, _: ExactTransferModel[_,_]) => new File(s"$base/scan-$id-woFL-noOpt/fullSimulatedTransfer_${level}_0/")
      }

      case _ => new File(s"$base/scan-$id-woFL-noOpt/standard_${level}/")
    }

    // The console stream is kept so it can be restored after rerouteOut has redirected output for
    // the fit.
    val outOriginal = Console.out
    rerouteOut(outdir)

    val withExpressions = true
    val init = if(withExpressions){
      RenderParameter.defaultSquare
    } else {
      RenderParameter.defaultSquare
    }

    // The same renderer serves for image and landmark rendering, and no transfer renderer is
    // passed, so the plain SH light proposals are used with the solver disabled.
    val best = fitScriptWithOptions(targetFn, landmarksFn, outdir.getAbsolutePath, renderer, renderer, None, iterations = 10000, init = init, withSHLOptimizer = false, subsample = 20)

    Console.setOut(outOriginal)

    // The best sample is rendered once more and saved as best.png next to the fit outputs.
    PixelImageIO.write[RGBA](renderer.renderImage(best.get), new File(outdir, "best.png")).get
  }

}
