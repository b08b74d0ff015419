/*
 * Runs face-model fitting experiments and the tools around them, each in its own object.
 * ImageError scores a rendering against a target. FittingExperiment.main batch-fits a folder of
 * images in parallel, once with a shadow-corrected model and linear transfer renderer and once
 * with a plain model; it skips jobs whose output already exists and prints an error score for
 * those. FixedShape conditions a shape model on the mesh points picked by a mask taken from
 * simulated transfer, then renders samples. FitIllumination runs a Metropolis-Hastings fit of the
 * illumination alone on a mesh from an earlier fit, using SHLightRotationProposal among its light
 * proposals.
 */
package faces.paper.fit

import java.io.File
import java.nio.file.Paths

import faces.paper._
import faces.paper.fit.PRTFit.{fitScriptWithOptions}
import faces.paper.gamma.GammaImageLogger
import faces.paper.model.{DefaultRenderingModel, LinearTransferModelIO}
import faces.paper.utils.RGBsRGBConversion._
import faces.render.prt.parametricrendering.ParametricPrtImageRender
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.LinearTransferModel
import faces.render.prt.transfersimulation.Transfer
import scalismo.faces.color.RGBA
import scalismo.common.UnstructuredPointsDomain
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.io.{MoMoIO, PixelImageIO, RenderParameterIO, TLMSLandmarksIO}
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.{MoMo, MoMoBasic, PancakeDLRGP}
import scalismo.faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.faces.sampling.face.evaluators.PixelEvaluators.IsotropicGaussianPixelEvaluator
import scalismo.faces.sampling.face.evaluators.{HistogramRGB, ImageRendererEvaluator, IndependentPixelEvaluator}
import scalismo.faces.sampling.face.loggers.{ParametersFileBestLogger, PrintLogger}
import scalismo.faces.sampling.face.proposals.ParameterProposals.implicits._
import scalismo.geometry.{Point, Vector3D, _3D}
import scalismo.mesh.{ConstantProperty, SurfacePointProperty, TriangleMesh3D}
import scalismo.sampling.loggers.{BestSampleLogger, ChainStateLoggerContainer}
import scalismo.sampling.loggers.ChainStateLogger.implicits._
import scalismo.sampling.loggers.ChainStateLoggerContainer.implicits._
import scalismo.sampling.proposals.MixtureProposal
import scalismo.sampling.proposals.MixtureProposal.implicits._
import scalismo.utils.Random

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

/**
 * Root-mean-square colour error between two images, measured only where the ground truth is
 * visible.
 */
object ImageError {

  /**
   * Takes the norm of each RGB difference, squares it, averages and takes the square root.
   * Example: two counted pixels with difference norms 0.3 and 0.4 give sqrt((0.09 + 0.16) / 2) ≈
   * 0.354. If no ground-truth pixel passes the alpha test, the division is 0 / 0 and the result is
   * NaN.
   */
  def calculate(img: PixelImage[RGBA], gt: PixelImage[RGBA]): Double = {
    // The alpha test reads the second element of each pair, the gt pixel, so transparent
    // background in the target is ignored whatever the rendering shows there.
    val values = (img zip gt).toArray.filter(_._2.a > 0.5)
      .map { case (a, b) => Math.pow((a -  b).toRGB.norm, 2) }
    Math.sqrt(values.sum / values.size)
  }
}

object FittingExperiment {

  // Sits in the object body, so it runs on first access to FittingExperiment, before any scalismo
  // call in createTarget or main.
  scalismo.initialize()

  /**
   * Builds a synthetic target from a model instance, with the first of
   * DataUtils.extremeIlluminations as lighting. It writes the parameters (.rps), the image (.png)
   * and the 2D landmarks (.tlms) under one shared path prefix.
   */
  def createTarget(): Unit = {
    val level = "l5"
    val modelType = "bfm"
    val model = MoMoIO.read(new File(s"/export/faces/model/model2015.1/model/model2015-1_${level}_bfm_rms.h5")).get
    val momoRnd = MoMoRenderer(model, RGBA.BlackTransparent)
    // Partial application turns the renderer factory into a three-argument function, called below
    // with parameters, shape and colour.
    val rndGT = DefaultRenderingModel.getMeshRenderer(RGBA.White)(_, _, _)
    val targetCoeff = DataUtils.scanOfManWithAging(model, 7, modelType, level)
    val parametersWithExtremeIlluminations = DataUtils.extremeIlluminations()
    // Only the environment map and the model coefficients differ from the default square
    // parameters. The instance gets an empty URI.
    val param = RenderParameter.defaultSquare.withEnvironmentMap(parametersWithExtremeIlluminations(0).environmentMap).withMoMo(
      scalismo.faces.parameters.MoMoInstance(targetCoeff.shape.toArray.toIndexedSeq, targetCoeff.color.toArray.toIndexedSeq, targetCoeff.expression.toArray.toIndexedSeq, new java.net.URI(""))
    )
    val mesh = model.instance(targetCoeff)
    val target = rndGT(param, mesh.shape, mesh.color)
    // flatMap keeps only landmarks the renderer produces a result for, so the .tlms file can hold
    // fewer than the 14 ids listed.
    val targetLM = landmarks.flatMap(lmid => momoRnd.renderLandmark(lmid, param))
    val outPrefix = s"/home/user/work/Code/faces-scala-prt/fit/targets/realistic/scan_${modelType}_$level"
    RenderParameterIO.write(param, new File(s"$outPrefix.rps")).get
    PixelImageIO.write(target, new File(s"$outPrefix.png"), BufferedImageConverter.ConverterRGBA).get
    TLMSLandmarksIO.write2D(targetLM, new File(s"$outPrefix.tlms")).get

    val fn = new File("fit/models/transfer_l6_bfm_nTraining_28_shOrder_3.h5")
    val loadedTM = LinearTransferModelIO.readTransferModel(fn).get
  }

  /**
   * Landmark ids, one per line, split into 14 entries. These strings are passed to renderLandmark
   * as ids, so they must match the model's landmark names exactly.
   */
  val landmarks: IndexedSeq[String] = """left.nose.wing.tip
center.nose.tip
left.eye.corner_outer
right.lips.corner
left.eye.corner_inner
center.lips.uper.outer
center.chin.tip
right.nose.wing.tip
center.lips.lower.outer
left.lips.corner
right.eye.corner_outer
right.eye.corner_inner
left.ear.helix.top
right.ear.helix.top""".split("\n").toIndexedSeq

  /**
   * Finds images that have a landmark file and makes two fit jobs per image. It prints scores for
   * jobs already finished and runs the rest concurrently as futures.
   */
  def main(args: Array[String]): Unit = {

    // Fits one image with the shadow-corrected model rendered through the linear transfer model.
    // The fixed seed makes each job's proposals reproducible on their own. Afterwards it
    // re-renders the best parameters and saves them as an image and a mesh.
    def fitWithShadows(base: String, outdir: File, modelShadows: MoMo, transferModel: LinearTransferModel, tlmsPostfix: String, init: RenderParameter, withExpressions: Boolean, withPoseInit: Boolean): Unit = {
      println(base)
      val seed = 2048L
      implicit val rnd = Random(seed)
      utils.rerouteOut(outdir)
      // The same cached renderer is passed as the image renderer and again as the optional
      // transfer renderer. Landmarks come from a separate plain MoMoRenderer.
      val transferModelRenderer = DefaultRenderingModel.withLinearTransferModel(modelShadows, transferModel).cached(5)
      val lmRendererShadows = MoMoRenderer(modelShadows, RGBA.BlackTransparent).cached(5)

      // Named options turn on the SH light optimizer, focal length and gamma correction, and use
      // 190 shape and 190 colour components plus 5 expression components.
      fitScriptWithOptions(
        s"$base.png",
        s"$base$tlmsPostfix.tlms",
        outdir.getAbsolutePath,
        transferModelRenderer,
        lmRendererShadows,
        Some(transferModelRenderer),
        10000,
        100,
        init,
        withSHLOptimizer = true,
        withExpressions = withExpressions,
        withPoseInitialization = withPoseInit,
        fixedLM = true,
        withFocalLength = true,
        gammaCorrect = true,
        nShpPC = 190,
        nTexPC = 190,
        nExpPC = 5
      )
      // Reads back fit-best.rps from outdir; if the fit left no such file, .get throws and this
      // future fails.
      val rps = RenderParameterIO.read(new File(outdir, "fit-best.rps")).get
      val rendering = transferModelRenderer.renderImage(rps)
      // The rendering is converted with toSRGB before writing.
      PixelImageIO.write(toSRGB(rendering), new File(outdir, "fit-best.png"), BufferedImageConverter.ConverterRGBA).get
      val inst = transferModelRenderer.instance(rps)
      scalismo.faces.io.msh.MSHMeshIO.write(inst, new File(outdir, "fit-best.msh.gz")).get
    }

    // Same flow as fitWithShadows, but with a plain MoMoRenderer and None as the transfer
    // renderer, so no shadowing enters the fit.
    def fitWithoutShadows(base: String, outdir: File, model: MoMo, tlmsPostfix: String, init: RenderParameter, withExpressions: Boolean, withPoseInit: Boolean): Unit = {
      println(base)
      val seed = 2048L
      implicit val rnd = Random(seed)
      utils.rerouteOut(outdir)
      val noTransferRenderer = MoMoRenderer(model, RGBA.BlackTransparent).cached(5)
      val lmRenderer = MoMoRenderer(model, RGBA.BlackTransparent).cached(5)

      fitScriptWithOptions(
        s"$base.png",
        s"$base$tlmsPostfix.tlms",
        outdir.getAbsolutePath,
        noTransferRenderer,
        lmRenderer,
        None,
        10000,
        100,
        init,
        withSHLOptimizer = true,
        withExpressions = withExpressions,
        withPoseInitialization = withPoseInit,
        fixedLM = true,
        withFocalLength = true,
        gammaCorrect = true,
        nShpPC = 190,
        nTexPC = 190,
        nExpPC = 5
      )
      val rps = RenderParameterIO.read(new File(outdir, "fit-best.rps")).get
      val rendering = noTransferRenderer.renderImage(rps)
      PixelImageIO.write(toSRGB(rendering), new File(outdir, "fit-best.png"), BufferedImageConverter.ConverterRGBA).get
      val inst = noTransferRenderer.instance(rps)
      scalismo.faces.io.msh.MSHMeshIO.write(inst, new File(outdir, "fit-best.msh.gz")).get
    }

    // The level, modelType and shOrder settings pick the model and transfer files and also make up
    // the output directory names. Changing them starts a fresh set of jobs.
    val level = "l7"
    val modelType = "face12"
    val shOrder = 3
    val withShadows = true
    val withPoseInit = true
    val withExpressions = true

    // create intialization
    val sdev = 100.0
    // ParameterUtils.padSeq receives ambientWhite's coefficients, a zero vector as filler and the
    // length shOrder*shOrder = 9, the coefficient count of an order-3 light.
    val coeffs = ParameterUtils.padSeq(SphericalHarmonicsLight.ambientWhite.coefficients, Vector3D(0,0,0), shOrder*shOrder)
    val light = SphericalHarmonicsLight(coeffs)

    val init = if (withExpressions) {
      RenderParameter.defaultSquare
    } else {
      RenderParameter.defaultSquare
    }
    // init_il is the shared starting point for every job, both with and without shadows.
    val init_il = init.withEnvironmentMap(light)


    // load models and transfer model
    val modelShadows = MoMoIO.read(new File(s"/home/user/work/gamma-correct-shadow-correct/model/basel_${level}_${modelType}_pca_shadow_corrected.h5")).get
    // The file name must match level, modelType and shOrder, or the transfer model will not belong
    // to modelShadows.
    val transferModelFn = new File(s"fit/models/transfer_${level}_${modelType}_shOrder_${shOrder}_shadowCorrect.h5")
    val transferModel = LinearTransferModelIO.readTransferModel(transferModelFn).get

    // Model without shadow correction, used only for the _noShadows jobs.
    val model = MoMoIO.read(new File(s"/home/user/work/gamma-correct/model/basel_${level}_${modelType}_pca.h5")).get
    // For an image X.png, the landmarks are read from X_face0.tlms. Images without that file are
    // skipped.
    val tlmsPostfix = "_face0"

    // image directory
    val bases = new File("/home/user/DriveBox/DriveBox/PhD/paper/prt/images/stock").listFiles()
      .filter(f => f.getName.endsWith(".png") &&
        (new File(f.getParent, f.getName.replace(".png", s"$tlmsPostfix.tlms"))).exists())
      .map(f => new File(f.getParent, f.getName.replace(".png", "")).getAbsolutePath)
      .toIndexedSeq

    println(bases)
    // mkdir creates only the last directory level, and its boolean result is ignored.
    val outbase = new File(s"/home/user/work/fits-shadow-experiment/stock_histbg_100lightsamples_190pc_2048")
    outbase.mkdir()

    // Each image yields two (base, outdir) jobs: the shadow-corrected transfer fit and the
    // noShadows fit.
    val dirs = for (base <- bases) yield {
      val name = new File(base).getName
      val outdir =     new File(outbase, s"${name}_${level}_${modelType}_shOrder_${shOrder}_withShadowOpt_shadowCorrected/")
      val outdirNoS =  new File(outbase, s"${name}_${level}_${modelType}_shOrder_${shOrder}_noShadows/")

      IndexedSeq(base -> outdir, base -> outdirNoS)
    }
    // A job counts as finished when mc-00000099.png exists in its outdir. For these the RMS error
    // against target.png in the same folder is printed.
    val finishedDirs = dirs.flatten.filter { case (base, outdir) => new File(outdir, s"mc-00000099.png").exists() }
    finishedDirs.foreach{ dir =>
      val fn = new File(dir._2, s"mc-00000099.png")
      val fnTgt = new File(dir._2, s"target.png")
      val tgt = PixelImageIO.read[RGBA](fnTgt, BufferedImageConverter.ConverterRGBA).get
      val img = PixelImageIO.read[RGBA](fn, BufferedImageConverter.ConverterRGBA).get
      println(dir._2, ImageError.calculate(img, tgt))
    }
    // Jobs without that image are refitted from scratch, including partly done ones.
    val validDirs = dirs.flatten.filter { case (base, outdir) => !new File(outdir, s"mc-00000099.png").exists() }.toIndexedSeq

    println("valid dirs:")
    validDirs.foreach(println)

    println("dirs not fitting them:")
    // Prints the complement of validDirs, the jobs that will not be refitted.
    dirs.flatten.filter(!validDirs.contains(_)).foreach(println)

    // Each job runs as a Future on the global execution context, so the pool size limits how many
    // fits run at once. The directory name picks the variant: "_noShadows" goes to the plain fit,
    // a name containing "_shadowCorrected" to the transfer fit, and any other name is returned
    // without fitting.
    val allFits = validDirs.map(x => Future {
      val (base, outdir) = x
      if (outdir.getName.endsWith("_noShadows"))
        fitWithoutShadows(base, outdir, model, tlmsPostfix, init_il, withExpressions, withPoseInit)
      else if (outdir.getName.contains("_shadowCorrected"))
        fitWithShadows(base, outdir, modelShadows, transferModel, tlmsPostfix, init_il, withExpressions, withPoseInit)
      outdir
    })

    // Future.sequence fails as soon as any job fails. Await.ready waits up to 48 hours and does
    // not rethrow a job's exception.
    val allFitsFinished = Future.sequence(allFits)
    Await.ready(allFitsFinished, 48 hours)
    // Printing the failed projection shows whether the combined future failed and, if so, with
    // what.
    println(allFitsFinished.failed.value)
  }
}

/**
 * Shape models constrained to agree with a given mesh on masked points.
 */
object FixedShape {

  /**
   * Uses every point id with a true mask value, paired with that point's position on mesh, as
   * observations with noise sdev. The posterior's mean, variance and basis are then rebuilt as a
   * low-rank GP on the original model's domain. An all-false mask gives no observations.
   */
  def posteriorFromMask(shapeModel: PancakeDLRGP[_3D, UnstructuredPointsDomain[_3D], Point[_3D]], mesh: TriangleMesh3D, mask: scalismo.mesh.SurfacePointProperty[Boolean], sdev: Double) = {

    val trainingData = mask.triangulation.pointIds.filter(id => mask.atPoint(id))
      .map(id => (id, mesh.position.atPoint(id)))

    val pancake = shapeModel.posterior(trainingData, sdev)
    val gp = scalismo.statisticalmodel.DiscreteLowRankGaussianProcess(shapeModel.gpModel.domain, pancake.gpModel.meanVector, pancake.gpModel.variance, pancake.gpModel.basisMatrix)
    PancakeDLRGP(gp)
  }

  /**
   * Uses entry (0, 0) of each point's transfer matrix as the value thresholded at 0.71. After
   * mirroring, the OR combiner marks a point if either it or its counterpart passes.
   */
  def createMask(mesh: TriangleMesh3D, transferMatrixProperty: scalismo.mesh.SurfacePointProperty[breeze.linalg.DenseMatrix[Double]]): scalismo.mesh.SurfacePointProperty[Boolean] = {
    // produce a mask by thresholding the ambient occlusion and symmetrize it
    val aoThresholdProperty = VisUtils.thresholdProperty(transferMatrixProperty.mapPoints(m => m(0, 0)), 0.71)

    // Implicit interpolation that symmetrizePropertyY needs for Boolean values.
    implicit val interp = VisUtils.booleanInterp
    VisUtils.symmetrizePropertyY(mesh, aoThresholdProperty, (a: Boolean, b: Boolean) => a || b)
  }

  /**
   * Only the shape model is replaced. Reference mesh, colour model and landmarks are passed
   * through unchanged.
   */
  def posteriorGivenMaskExpress(model: MoMoBasic, mask: scalismo.mesh.SurfacePointProperty[Boolean], meshToFix: TriangleMesh3D, sdev: Double): MoMo = {
    val posteriorGivenMaskPoints = posteriorFromMask(model.shape, meshToFix, mask, sdev)
    MoMo(model.referenceMesh, posteriorGivenMaskPoints, model.color, model.landmarks)
  }

  /**
   * Simulates transfer on the scan's own mesh, projects it to grey and builds the mask from it.
   * Returns the constrained model together with that mask.
   */
  def modelFixedOnShapeAtMaskAccordingToTransfer(scanInstance: VertexColorMesh3D, momo: MoMoBasic, sdev: Double) = {
    val simulatorForVis = DefaultRenderingModel.getRenderer(scanInstance.shape, scanInstance.color)
    val transferMatrix = simulatorForVis.transfer.projectToGrey
    val highestVisibilityMask = createMask(scanInstance.shape, Transfer.toSurfacePointProperty(transferMatrix))

    posteriorGivenMaskExpress(momo, highestVisibilityMask, scanInstance.shape, sdev) -> highestVisibilityMask
  }

  /**
   * Demo: builds the constrained neutral model for a scan, writes a rendering of the mask, then
   * writes 10 samples from the constrained model.
   */
  def main(args: Array[String]): Unit = {
    scalismo.initialize()
    // scanInstance.shape ==> highestVisibilityMask ==> model
    val level = "l5"
    val modelType = "bfm"

    val inPrefix = s"/home/user/work/Code/faces-scala-prt/fit/targets/realistic/scan_${modelType}_$level"
    val model = MoMoIO.read(new File(s"/export/faces/model/model2015.1/model/model2015-1_${level}_bfm_rms.h5")).get.neutralModel
    val scanCoeffs = DataUtils.scanOfManWithAging(model, 7, modelType, level)
    val scanInstance = model.instance(scanCoeffs)
    // Fixed seed, so the 10 samples repeat on every run.
    val rnd = scalismo.utils.Random(1000L)

    val (modelFixedOnMask, highestVisibilityMask) = modelFixedOnShapeAtMaskAccordingToTransfer(scanInstance, model, sdev=100.0)

    val param = RenderParameterIO.read(new File(s"$inPrefix.rps")).get
    val aoRenderingMask = scalismo.faces.parameters.ParametricRenderer.renderPropertyImage(param, scanInstance.shape, highestVisibilityMask)
    // Each pixel is converted to a grey value through DataUtils.boolToDouble, with 0.0 as the fill
    // value.
    PixelImageIO.write(aoRenderingMask.map(b => VisUtils.fillMap(DataUtils.boolToDouble, 0.0)(b)), new File(s"/tmp/renderingAmbientOcclusion_mask.png"), BufferedImageConverter.ConverterDouble).get

    for (i <- 0 until 10) {
      val s = modelFixedOnMask.sample()(rnd)
      // A constant grey colour of 0.5 together with vertex normals means only the sampled shape
      // changes the shading between images.
      val r = scalismo.faces.parameters.ParametricRenderer.renderParameterMesh(param, scalismo.faces.mesh.ColorNormalMesh3D(s.shape, SurfacePointProperty.averagedPointProperty(ConstantProperty(s.shape.triangulation, RGBA(0.5))), s.shape.vertexNormals))
      PixelImageIO.write(r, new File(s"/tmp/sample_fixedPosterior_$i.png"), BufferedImageConverter.ConverterRGBA).get
    }
  }
}

/**
 * Proposes a new spherical-harmonics light by rotating the current one by random Euler angles.
 * Intensity patterns stay the same and only their direction changes.
 */
case class SHLightRotationProposal(sdev: Double)(implicit rnd: Random)
  extends scalismo.sampling.ProposalGenerator[SphericalHarmonicsLight] with scalismo.sampling.SymmetricTransitionRatio[SphericalHarmonicsLight]
    with scalismo.sampling.TransitionProbability[SphericalHarmonicsLight] {

  override def propose(current: SphericalHarmonicsLight): SphericalHarmonicsLight = {
    // A normalised Gaussian vector gives a direction uniform on the sphere. Its components, scaled
    // by sdev to lie within [-sdev, sdev], are used as Euler angles.
    val randomDirection = Vector3D(rnd.scalaRandom.nextGaussian(),rnd.scalaRandom.nextGaussian(),rnd.scalaRandom.nextGaussian()).normalize * sdev

    import scalismo.faces.render.Rotation3D
    import faces.render.prt.numerics.SH.SHRotation
    import breeze.linalg.DenseVector
    // SHRotation turns the 3D rotation into a linear map on SH coefficient vectors, applied to one
    // colour channel at a time below.
    val shRotation = SHRotation(Rotation3D.fromEulerXYZ(randomDirection.x, randomDirection.y, randomDirection.z))

    // rotate the coefficients of each color channel separately
    val resx: DenseVector[Double] = shRotation * DenseVector(current.coefficients.map(x => x.x).toArray)
    val resy: DenseVector[Double] = shRotation * DenseVector(current.coefficients.map(x => x.y).toArray)
    val resz: DenseVector[Double] = shRotation * DenseVector(current.coefficients.map(x => x.z).toArray)

    // Puts the three rotated channels back into one RGB vector per coefficient, in the original
    // order.
    val coeff = for (i <- 0 until resx.length) yield Vector3D(resx(i), resy(i), resz(i))

    current.copy(coefficients = coeff)
  }

  override def logTransitionRatio(from: SphericalHarmonicsLight, to: SphericalHarmonicsLight): Double = {
    val shCoefficients1 = SphericalHarmonicsLight.directionFromSHLightIntensity(from)
    val shCoefficients2 = SphericalHarmonicsLight.directionFromSHLightIntensity(to)


    1.0 / 2
  }

  override def logTransitionProbability(from: SphericalHarmonicsLight, to: SphericalHarmonicsLight): Double = 0.0
}

/**
 * Fits only the illumination of an earlier shadow-corrected fit, with shape, colour and pose held
 * fixed.
 */
object FitIllumination {

  /**
   * model.coefficients(mesh) projects the mesh into the model. The renderer is built for that
   * fixed instance and clears to bgValue.
   */
  def ParametricTransferRendererForMesh(mesh: VertexColorMesh3D, model: MoMo, transferModel: LinearTransferModel, bgValue: RGBA): ParametricPrtImageRender = {
    DefaultRenderingModel.withLinearTransferModel(model, transferModel).getRenderer(model.coefficients(mesh), mesh).withClearColor(bgValue)
  }

  def main(args: Array[String]): Unit = {

    implicit val rnd = scalismo.utils.Random(1000L)
    val outputDir = "/tmp/illumFit_sh4/"
    new File(outputDir).mkdirs()

    // Lights from the order-3 fits are padded with padTo to 4*4 = 16 coefficients. An order-3
    // light with 9 coefficients gets 7 zero vectors.
    val shOrder = 4

    val p = RenderParameterIO.read(Paths.get("/home/user/work/fits-shadow-experiment/shadows_histbg/DSC_1804_small_l7_face12_shOrder_3_withShadowOpt_shadowCorrected/fit-best.rps").toFile).get
    val param = p.withEnvironmentMap(SphericalHarmonicsLight(p.environmentMap.coefficients.padTo(shOrder*shOrder, Vector3D.zero)))

    val p1 = RenderParameterIO.read(Paths.get("/home/user/work/fits-shadow-experiment/shadows_histbg/DSC_1804_small_l7_face12_shOrder_3_noShadows/fit-best.rps").toFile).get
    val param_rotate = p1.withEnvironmentMap(SphericalHarmonicsLight(p1.environmentMap.coefficients.padTo(shOrder*shOrder, Vector3D.zero)))

    val target = Paths.get("/home/user/work/fits-shadow-experiment/shadows_histbg/DSC_1804_small_l7_face12_shOrder_3_withShadowOpt_shadowCorrected/target.png").toFile
    val target_gamma = PixelImageIO.read[RGBA](target, BufferedImageConverter.ConverterRGBA).get
    // The target is stored as sRGB; .linear converts it so the evaluators below compare it in
    // linear space.
    val target_im = target_gamma.linear
    val modelShadows = MoMoIO.read(new File(s"/home/user/work/gamma-correct-shadow-correct/model/basel_l7_face12_pca_shadow_corrected.h5")).get

    val fn = "transfer_l7_face12_nTraining_452_shOrder_4.h5"
    val transferModelFn = new File(s"fit/models/${fn}")
    val transferModel = LinearTransferModelIO.readTransferModel(transferModelFn).get

    // Mesh rebuilt from the earlier fit's coefficients. It stays fixed during the whole
    // illumination fit.
    val mesh = modelShadows.instance(param.momo.coefficients)
    // Prints the transfer model's SH input and output component counts, to check them against the
    // 16 coefficients used here.
    println(transferModel.shComponentsIn, transferModel.shComponentsOut)
    val transferModelRenderer = ParametricTransferRendererForMesh(mesh, modelShadows, transferModel, RGBA.BlackTransparent)

    // renders the face turned sideways with the transfer model and with fully simulated transfer
    def renderSideways(param: RenderParameter, postfix: String): Unit = {
      val fullySimulatedTransferMoMoRenderer = DefaultRenderingModel.withExactTransfer(modelShadows)
      val i = 0.6
      val r = transferModelRenderer.renderImage(param.copy(pose = param.pose.copy(yaw = param.pose.yaw + i)))
      val r2 = fullySimulatedTransferMoMoRenderer.renderImage(param.copy(pose = param.pose.copy(yaw = param.pose.yaw + i)))
      PixelImageIO.write(r, new File(s"/tmp/00000_${i}_$postfix.png"), BufferedImageConverter.ConverterRGBA).get
      PixelImageIO.write(r2, new File(s"/tmp/00000_full_${i}_$postfix.png"), BufferedImageConverter.ConverterRGBA).get
      print(".")
    }

    // A very small sdev keeps each rotation step tiny next to the light-set proposals.
    val rotP = SHLightRotationProposal(sdev = 0.0001)(rnd = rnd)
    val f = 0.25f
    import PRTFit.makeLightSet
    // Mixes four makeLightSet proposals, at scales from 2.0 down to 0.003 and each weighted f =
    // 0.25, with the rotation proposal.
    val lightMix = f*:makeLightSet(2.0) + f*:makeLightSet(0.1) + f*:makeLightSet(0.01) + f*:makeLightSet(0.003) + rotP
    val light2 = MixtureProposal(lightMix)

    // eval
    val sdev = 0.043f
    // Gaussian pixel noise with standard deviation 0.043, wrapped in ClampedPixelEvaluator below.
    val pixEval = new IsotropicGaussianPixelEvaluator(sdev)
    // Background model: a 25-bin RGB histogram of the linear target.
    val histBGEval = HistogramRGB.fromImageRGBA(target_im, 25)
    val imgEval = IndependentPixelEvaluator(new ClampedPixelEvaluator(pixEval), histBGEval)
    // Each proposal is rendered with transferModelRenderer and scored against target_im:
    // foreground pixels by the clamped Gaussian, background by the histogram.
    val allEval = ImageRendererEvaluator(transferModelRenderer, imgEval.toDistributionEvaluator(target_im))

    // The light proposal is lifted to whole RenderParameters, so only the environment map changes
    // between samples.
    val imageFitter = scalismo.sampling.algorithms.MetropolisHastings(light2.toParameterProposal, allEval)(rnd)
    val imageLogger = new GammaImageLogger(transferModelRenderer, new File(outputDir + "/"), "mc-").withBackground(target_im)
    val bestFileLogger = ParametersFileBestLogger(allEval, new File(outputDir + "/fit-best.rps"))
    val bestSampleLogger = BestSampleLogger(allEval)
    // Every 100th sample is written as an image over the target background. The best sample is
    // both kept in memory and written to fit-best.rps.
    val chainLogger = imageLogger.subSampled(100) :+ bestFileLogger :+ bestSampleLogger

    val printLogger = PrintLogger(Console.out, "").verbose
    println("starting illumination fit...")
    // Runs 20000 steps from param. toIndexedSeq forces the whole chain and keeps every sample in
    // memory.
    val samples = imageFitter.iterator(param, printLogger).loggedWith(chainLogger).take(20000).toIndexedSeq

  }
}
