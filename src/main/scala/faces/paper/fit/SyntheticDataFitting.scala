/*
 * Generates synthetic face targets by sampling morphable-model coefficients, optionally moving
 * each vertex by a per-year age deformation, and rendering them with the exact-transfer renderer.
 * Each target is then fitted twice through PRTFit, once with the linear-transfer shadow renderer
 * and once with the plain renderer. Each fit is scored against its ground truth by RMS errors of
 * illumination coefficients, illumination-sphere renderings, albedo, image and masked shape. The
 * three stages form chained Futures, from target to fit to evaluation, and the evaluations are
 * collected into one CSV per renderer kind. Results already on disk are read back instead of
 * recomputed, so an interrupted run resumes where it stopped.
 */
package faces.paper.fit

import java.io.{File, PrintWriter}
import java.net.URI
import java.nio.file.{Files, Path, Paths}

import faces.apps.prt.transferrenderer.EnvironmentMaps
import faces.paper.ParameterUtils
import faces.paper.model.{DefaultRenderingModel, LinearTransferModelIO}
import faces.paper.utils.RGBsRGBConversion.{PixelImageRGBExtension, RGBExtension}
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.io._
import scalismo.faces.landmarks.LandmarksDrawer
import scalismo.faces.mesh.{ColorNormalMesh3D, MeshOperations}
import scalismo.faces.momo.MoMoCoefficients
import scalismo.faces.parameters._
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.faces.utils.ResourceManagement
import scalismo.geometry._
import scalismo.mesh.{ConstantProperty, SurfacePointProperty, TriangleMesh3D}
import scalismo.numerics.ValueInterpolator
import scalismo.utils.Random

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.io.Source

/**
  * Application for running fitting experiments on synthetically generated images, rendered with the relighting model.
  * With an option, images can be aged, while illumination and albedo are fitted using models of a younger age.
  */
// TODO output model coefficients (possibly ground truth)
// TODO If corpus of aging data is available: Output the correct age / see the other age experiments
object SyntheticDataFitting {

  /**
   * One CSV row of metrics, in the same order as the columns that printEvaluationCSV writes. The
   * illumination-coefficient value is an RMS over SH coefficient vectors, the image values are RMS
   * over pixels and the shape value is RMS over mask-selected points.
   */
  case class EvaluatedFit(rmsIlluminationCoefficients: Double,
                          rmsIlluminationSphere: Double,
                          rmsAlbedo: Double,
                          rmsImageDifference: Double,
                          rmsShapeDifference: Double)

  /**
   * Holds a parameter with its final, albedo and illumination-sphere renderings and its mesh, so
   * that evaluateFit can treat fit and target the same way; the images are compared in linear
   * color.
   */
  case class FitData(parameter: RenderParameter,
                     renderedImage: PixelImage[RGBA],
                     albedoImage: PixelImage[RGBA],
                     illuminationImage: PixelImage[RGBA],
                     mesh: TriangleMesh3D)

  // Must run before the model reads below, because the object body initializes its fields in
  // order.
  scalismo.initialize()

  val noShadowModelURI = new URI("file:///home/researcher/work/gamma-correct/model/basel_l7_face12_pca.h5")
  /**
   * The `.get` calls here make object initialization throw if a model file cannot be read, so
   * nothing in this object is usable without all of them.
   */
  val momoNoShadow = MoMoIO.read(noShadowModelURI).get
  val momoNoShadowRenderer = MoMoRenderer(momoNoShadow)

  val shadowModelURI = new URI("file:///home/researcher/work/gamma-correct-shadow-correct/model/basel_l7_face12_pca_shadow_corrected.h5")
  /**
   * Used to sample the targets and to project aged shapes back to coefficients; its URI is the one
   * stored in the target parameters.
   */
  val momoShadow = MoMoIO.read(shadowModelURI).get
  /**
   * Pairs the no-shadow model with a precomputed linear transfer model; the shadow fits and their
   * evaluation render with this.
   */
  val momoShadowRenderer = {
    val transferModelFn = new File("/home/researcher/work/Code/faces-scala-prt/fit/models/transfer_l7_face12_nTraining_432_shOrder_3_shadowCorrected.h5")
    val transferModel = LinearTransferModelIO.readTransferModel(transferModelFn).get
    DefaultRenderingModel.withLinearTransferModel(momoNoShadow, transferModel)
  }

  /**
   * Ground-truth renderer: every target image, target landmark, target albedo and target mesh
   * comes from it, and the 100-entry cache is shared by all concurrent futures.
   */
  val momoFullPRTShadowRenderer: MoMoRenderer = DefaultRenderingModel.withExactTransfer(momoNoShadow).cached(100)

  /**
   * Landmarks projected from each target and written to its tlms file for the fitter.
   */
  val landmarkIds = IndexedSeq(
    "left.nose.wing.tip",
    "center.nose.tip",
    "left.eye.corner_outer",
    "right.lips.corner",
    "left.eye.corner_inner",
    "center.lips.upper.outer",
    "center.chin.tip",
    "right.nose.wing.tip",
    "center.lips.lower.outer",
    "left.lips.corner",
    "right.eye.corner_outer",
    "right.eye.corner_inner"
  )

  /**
   * Lazy, so the sphere is loaded only when the first illumination sphere is rendered; its
   * constant color is converted to linear so that only the light varies between renderings.
   */
  private lazy val sphereMesh: ColorNormalMesh3D = {
    val sphere = MSHMeshIO.read(new java.io.File("/home/modeler/work/CVPR17/sphere/sphere.msh.gz")).get
    val colorOfSphere = RGBA(RGB(0.7621619666724807, 0.5581698144390629, 0.4489681822534292).linear, 1.0)
    ColorNormalMesh3D(sphere.triangleMesh, ConstantProperty(sphere.triangulation, colorOfSphere), sphere.triangleMesh.vertexNormals)
  }

  /**
   * One flag per face12 vertex id, true where the stored int is positive; evaluateFit uses it to
   * keep only those vertices for the shape error.
   */
  private lazy val face12NoMouthMask = {
    val maskInt = GravisArrayIO.read[Int](new File(getClass.getResource("/face12_nomouth_l7_in_face12_l7.mask").toURI)).get
    maskInt.map(_ > 0)
  }

  /**
   * Only the environment map of the given parameter is used, on the default square scene, so pose,
   * shape and color of the face cannot affect the result.
   */
  def renderIlluminationSphere(parameter: RenderParameter): PixelImage[RGBA] = {
    val sceneParameter = RenderParameter.defaultSquare.withEnvironmentMap(parameter.environmentMap)
    ParametricRenderer.renderParameterMesh(sceneParameter, sphereMesh)
  }

  /**
   * Compares only pixels that are nearly opaque (alpha above 0.99) in both images; norm2 is the
   * squared length of the RGB difference.
   */
  def rmsImageDifference(imgA: PixelImage[RGBA], imgB: PixelImage[RGBA]): Double = {
    val sqDiffs = imgA.zip(imgB).values.collect {
      case (from, to) if from.a > 0.99 && to.a > 0.99 =>
        (from - to).toRGB.toVector.norm2
      // ignore error if the pixel is not rendered in one of the images (results needs to be robust against occlusions)
      // squared euclidean color distance / should perhaps be done in a better color space (Lab?) and should be plausible to humans (integrate some error measure from graphics research)
    }.toIndexedSeq
    // Mean of the squared distances, then the root. Example: differences (0.1,0,0) and (0,0.2,0)
    // give 0.01 and 0.04, mean 0.025 and a result of about 0.158. If no pixel qualifies, this is
    // 0/0 and yields NaN.
    math.sqrt(sqDiffs.sum / sqDiffs.length)
  }

  def evaluateFit(fitData: FitData, targetData: FitData): EvaluatedFit = {
    val FitData(fit, fitImage, fitAlbedo, fitIllumination, fitMesh) = fitData
    val FitData(target, targetImage, targetAlbedo, targetIllumination, targetMesh) = targetData
    // compare the output renderings / renderParameters:
    require(fit.environmentMap.coefficients.length == target.environmentMap.coefficients.length, "light not equal!")
    val sseIllumination = fit.environmentMap.coefficients.zip(target.environmentMap.coefficients).map { case (f, t) =>
      (f - t).norm2 // squared euclidean distance of each SH coefficient vector, should maybe be weighted
    }.sum
    // Example: nine coefficients, each off by (0.1,0,0), give a sum of 0.09, divided by 9 gives
    // 0.01, so the RMS is 0.1.
    val rmsI = math.sqrt(sseIllumination / fit.environmentMap.coefficients.length)
    val rmsIlluminationSphereDifference = rmsImageDifference(fitIllumination, targetIllumination)
    // comparison of albedo
    val rmsAlbedo = rmsImageDifference(fitAlbedo, targetAlbedo)
    val rmsImage = rmsImageDifference(fitImage, targetImage)

    // Both meshes must share the face12 vertex ids, since the same mask indexes both; the asserts
    // then check that every masked-in vertex survived.
    val maskedFit = MeshOperations.maskPoints(fitMesh, pId => face12NoMouthMask(pId.id)).transformedMesh
    val maskedTarget = MeshOperations.maskPoints(targetMesh, pId => face12NoMouthMask(pId.id)).transformedMesh
    assert(maskedFit.pointSet.numberOfPoints == maskedTarget.pointSet.numberOfPoints, "meshes have the same amount of points")
    assert(maskedFit.pointSet.numberOfPoints == face12NoMouthMask.count(identity), "keep all points in mesh")
    // Points are paired by position after masking, so fit and target must keep the same vertex
    // order; the result is the root of the mean squared point distance.
    val rmsShapeDiff = math.sqrt(maskedFit.pointSet.points.zip(maskedTarget.pointSet.points).map { case (f, t) =>
      (f - t).norm2
    }.sum / maskedFit.pointSet.numberOfPoints.toDouble)

    EvaluatedFit(rmsI, rmsIlluminationSphereDifference, rmsAlbedo, rmsImage, rmsShapeDiff)
  }

  /**
   * Writes a header line and then one line per id; ids are written unescaped, and the values use
   * the default Double string form.
   */
  def printEvaluationCSV(evaluatedFits: Seq[(String, EvaluatedFit)], sep:String = ","): String = {
    val csv = new StringBuilder()
    csv ++= Seq("ID", "RMS Illumination", "RMS Illumination on Sphere", "RMS Albedo", "RMS image difference", "RMS Shape difference").mkString(sep)
    csv ++= "\n"
    for ((id, evaluatedFit) <- evaluatedFits) {
      csv ++= id
      csv ++= sep
      csv ++= Seq(
        evaluatedFit.rmsIlluminationCoefficients,
        evaluatedFit.rmsIlluminationSphere,
        evaluatedFit.rmsAlbedo,
        evaluatedFit.rmsImageDifference,
        evaluatedFit.rmsShapeDifference
      ).mkString(sep)
      csv ++= "\n"
    }
    csv.mkString
  }

  /**
   * Returns a Future of the plain and shadow CSV paths; all target, fit and evaluation work is
   * scheduled on the given ExecutionContext.
   */
  def runExperiment(numberOfFits: Int,
                    numberOfSamples: Int,
                    ageYears: Int,
                    randomIlluminationSelection: Boolean,
                    withExpression: Boolean,
                    outputDirectory: String)(implicit ec: ExecutionContext): Future[(Path, Path)] = {
    // fixed initialization for fitting
    val momoInit = MoMoInstance.empty.withNumberOfCoefficients(momoNoShadow.shape.rank, momoNoShadow.color.rank, momoNoShadow.expression.rank)
    val coeffs = ParameterUtils.padSeq(SphericalHarmonicsLight.frontal.coefficients, Vector3D(0, 0, 0), 9)
    val environmentMapInit = SphericalHarmonicsLight(coeffs)
    // Fixed starting parameter for every fit. When random illumination is off, the targets also
    // use its environment map, so the fit starts at the true light.
    val init = RenderParameter.defaultSquare.withEnvironmentMap(EnvironmentMaps.Shadow.noseShadow).copy(momo = momoInit)

    val baseDir = Paths.get(outputDirectory)

    import spray.json._
    import spray.json.DefaultJsonProtocol._

    // A 3D vector is stored as a three-number JSON array; any other shape fails with
    // deserializationError.
    implicit val vector3DFormat = new RootJsonFormat[Vector[_3D]] {
      override def write(vec: Vector[_3D]): JsValue = {
        JsArray(
          JsNumber(vec.x),
          JsNumber(vec.y),
          JsNumber(vec.z)
        )
      }

      override def read(json: JsValue): Vector[_3D] = {
        json match {
          case JsArray(Seq(JsNumber(x), JsNumber(y), JsNumber(z))) =>
            Vector(x.toDouble, y.toDouble, z.toDouble)
          case somethingElse =>
            deserializationError(s"Expected Vector[_3D], got:$somethingElse")
        }
      }
    }

    // Reads the age-deformation JSON from the output directory as one vector per BFM vertex,
    // closing the source after reading.
    val bfmAgeDeformation = ResourceManagement.using(Source.fromFile(baseDir.resolve("shape_age_1yr_partner.json").toFile))(_.mkString).parseJson.convertTo[IndexedSeq[Vector[_3D]]]
    val bfmToFace12Mask = GravisArrayIO.read[Int](baseDir.resolve("face12_l7_in_bfm_l7.mask").toFile).get
    // Keeps the vectors whose mask entry is positive, in their original order, giving one vector
    // per face12 vertex.
    val ageDeformation1yr = bfmAgeDeformation.zipWithIndex.collect { case (v, i) if bfmToFace12Mask(i) > 0 =>
      v
    }
    // Attaches the kept vectors to the shadow model's reference triangulation, so their count must
    // match its points; atPoint then looks up the vector for a vertex id.
    val ageDeformation1yrProperty = new SurfacePointProperty(momoShadow.referenceMesh.triangulation, ageDeformation1yr)(ValueInterpolator.vectorBlender_3D)

    // One Future per target. The id is zero-padded, for example i=7 gives "random_aged-007"; the
    // fit stages recover the index by splitting at "-", which only works while the prefix itself
    // contains no dash.
    val randomData = for (i <- 0 until numberOfFits) yield Future {
      // prepare a test image
      val id = f"random_aged-$i%03d"
      println(s"generating data $id...")
      val targetDir = baseDir.resolve("targets")
      val targetImageFile = targetDir.resolve(s"$id.png")
      val targetLandmarksFile = targetDir.resolve(s"${id}_face0.tlms")
      val targetParametersFile = targetDir.resolve(s"$id.rps")
      // The parameter file is written after the image and landmarks, so its presence means the
      // target is complete and is only read back.
      if (Files.notExists(targetParametersFile)) {
        Files.createDirectories(targetDir)
        // random sampling of coefficients and illumination
        implicit val rnd = Random(9 + i)
        val shapeDist = momoShadow.shape.coefficientsDistribution
        val colorDist = momoShadow.color.coefficientsDistribution
        val expDist = momoShadow.color.coefficientsDistribution // use color model
        val randomFace: MoMoCoefficients = momoShadow.zeroCoefficients.copy(
          shape = shapeDist.sample(),
          color = colorDist.sample(),
          expression = if (withExpression) expDist.sample() else momoShadow.zeroCoefficients.expression
        )

        val youngFace = momoShadow.instance(randomFace)

        // Each vertex moves by ageYears times its per-year vector, for example 50 years times
        // (0.1,0,0) gives (5,0,0); with ageYears=0 the shape is unchanged.
        val agedFace = youngFace.copy(shape = TriangleMesh3D(youngFace.shape.pointSet.pointsWithId.map{ case (pt, ptId) =>
          pt + (ageYears *: ageDeformation1yrProperty.atPoint(ptId))
        }.toIndexedSeq, youngFace.shape.triangulation))

        // An aged mesh is projected back onto the shadow model's coefficients so that the target
        // remains a model instance; without aging the sampled coefficients are kept exactly.
        val agedFaceCoefficients =
          if(ageYears!=0)
            momoShadow.coefficients(agedFace)
          else
            randomFace

        val randomIllumination = {
          if (randomIlluminationSelection) {
            val (randomEnvMap, _, _) = EnvironmentMaps.selectRandomEnvMap()
            randomEnvMap
          } else {
            init.environmentMap
          }
        }

        // Ground-truth parameters: the initial pose and camera, the sampled or projected
        // coefficients, and the chosen light.
        val randomParam = init.copy(momo = MoMoInstance(agedFaceCoefficients.shape.toArray, agedFaceCoefficients.color.toArray, agedFaceCoefficients.expression.toArray, shadowModelURI), environmentMap = randomIllumination)
        val randomRendering = momoFullPRTShadowRenderer.renderImage(randomParam)
        val targetParameters = randomParam
        val targetImage = randomRendering

        val targetLandmarks = for {
          lmId <- landmarkIds
        } yield {
          // The `.get` fails this target's Future if a landmark id is missing from the model.
          momoFullPRTShadowRenderer.renderLandmark(lmId, targetParameters).get
        }

        val targetImageWithLM = LandmarksDrawer.drawLandmarks(targetImage, targetLandmarks, RGBA(0.25,0.5,0.75), 10)

        // write target + landmarks + parameters
        PixelImageIO.write[RGBA](targetImage.sRGB, targetImageFile.toFile).get
        TLMSLandmarksIO.write2D(targetLandmarks, targetLandmarksFile.toFile).get
        RenderParameterIO.write(targetParameters, targetParametersFile.toFile).get
        // just for debugging:
        PixelImageIO.write[RGBA](targetImageWithLM.sRGB, targetDir.resolve(s"$id-with-lm.png").toFile).get
        (id, targetParameters)
      } else {
        // => skip existing fits
        println(s"random data $id already created, skipping.")
        val targetParameters = RenderParameterIO.read(targetParametersFile.toFile).get
        (id, targetParameters)
      }
    }

    // Each fit starts as soon as its own target Future is done. The parameters are re-read from
    // disk rather than taken from the Future, and the seed is derived from the parsed index.
    val shadowFits = for(targetFuture <- randomData) yield for ((id, _) <- targetFuture) yield {
      println(s"starting shadow fit $id...")
      val i = id.split("-")(1).toInt
      implicit val rnd = Random(1011 + i)
      // prepare a test image
      val targetDir = baseDir.resolve("targets")
      val targetImageFile = targetDir.resolve(s"$id.png")
      val targetLandmarksFile = targetDir.resolve(s"${id}_face0.tlms")
      val targetParametersFile = targetDir.resolve(s"$id.rps")
      val targetParameters = RenderParameterIO.read(targetParametersFile.toFile).get
      val outputDir = baseDir.resolve("shadow-fits").resolve(id)
      // PRTFit writes fit-best.png after its last sample, so only that file counts as "done"; an
      // interrupted fit is run again. The else branch reads fit-best.rps, written during the fit.
      if(Files.notExists(outputDir.resolve("fit-best.png"))) {
        Files.createDirectories(outputDir)
        // A fresh five-entry cache for each fit, so concurrent fits do not share a cache. Fitting
        // starts from init with the target's true pose, and pose initialization is switched off.
        val cachedRenderer = momoShadowRenderer.cached(5)
        val fitResult = PRTFit.fitScriptWithOptions(
          targetImageFile.toString, targetLandmarksFile.toString, outputDir.toString,
          cachedRenderer, cachedRenderer,
          Some(cachedRenderer),
          numberOfSamples, 100,
          init.copy(pose = targetParameters.pose),
          withSHLOptimizer = true,
          withExpressions = true, withPoseInitialization = false,
          fixedLM = false, withFocalLength = true, gammaCorrect = true,
          nShpPC = 50, nTexPC = 50, nExpPC = 5
        )(rnd)
        println(s"shadow fit $id done.")
        (id, fitResult)
      } else {
        println(s"fitting of $id aborted. already done.")
        val bestFit = RenderParameterIO.read(outputDir.resolve("fit-best.rps").toFile).get
        (id, Some(bestFit))
      }
    }

    // Same as the shadow stage, except for the no-shadow renderer, None for the optional renderer,
    // a different seed offset and the plain-fits folder.
    val plainFits = for(targetFuture <- randomData) yield for ((id, _) <- targetFuture) yield {
      println(s"starting plain fit $id...")
      val i = id.split("-")(1).toInt
      implicit val rnd = Random(4013 + i)
      // prepare a test image
      val targetDir = baseDir.resolve("targets")
      val targetImageFile = targetDir.resolve(s"$id.png")
      val targetLandmarksFile = targetDir.resolve(s"${id}_face0.tlms")
      val targetParametersFile = targetDir.resolve(s"$id.rps")
      val targetParameters = RenderParameterIO.read(targetParametersFile.toFile).get
      val outputDir = baseDir.resolve("plain-fits").resolve(id)
      if(Files.notExists(outputDir.resolve("fit-best.png"))) {
        Files.createDirectories(outputDir)
        val cachedRenderer = momoNoShadowRenderer.cached(5)
        val fitResult = PRTFit.fitScriptWithOptions(
          targetImageFile.toString, targetLandmarksFile.toString, outputDir.toString,
          cachedRenderer, cachedRenderer,
          None,
          numberOfSamples, 100,
          init.copy(pose = targetParameters.pose),
          withSHLOptimizer = true,
          withExpressions = true, withPoseInitialization = false,
          fixedLM = false, withFocalLength = true, gammaCorrect = true,
          nShpPC = 50, nTexPC = 50, nExpPC = 5
        )(rnd)
        println(s"plain fit $id done.")
        (id, fitResult)
      } else {
        println(s"fitting of $id aborted. already done.")
        val bestFit = RenderParameterIO.read(outputDir.resolve("fit-best.rps").toFile).get
        (id, Some(bestFit))
      }
    }

    // Fit and target Futures are zipped by position, which holds because both come from randomData
    // in the same order. A fit that returned None gives None here and is dropped by the later
    // flatten.
    val plainEvaluation = plainFits.zip(randomData).map { case (fitFuture, targetFuture) =>
      for {
        (targetId, target) <- targetFuture
        (fitId, fitOption) <- fitFuture
      } yield fitOption.map { fit =>
        assert(targetId == fitId)
        val outputDir = baseDir.resolve("plain-fits").resolve(fitId)

        println(s"evaluating plain fit $fitId")
        val fitImage = momoNoShadowRenderer.renderImage(fit)
        // Reads the target image from the fit's own output folder and converts it to linear to
        // match the renderings.
        val targetImage = PixelImageIO.read[RGBA](outputDir.resolve(s"target.png").toFile).get.linear

        // Removes light and color transform, resets pose to init and uses zero shape and
        // expression, keeping only the color coefficients, so the two albedo images differ by
        // color alone.
        def albedo(param: RenderParameter) = param.noLightAndColor.copy(pose = init.pose, momo = init.momo.copy(
          color = param.momo.color
        ))

        val fitAlbedo = momoNoShadowRenderer.renderImage(albedo(fit))
        // The target is always rendered with the exact-transfer renderer, as it was when it was
        // generated.
        val targetAlbedo = momoFullPRTShadowRenderer.renderImage(albedo(target))
        PixelImageIO.write(fitAlbedo.sRGB,outputDir.resolve(s"albedo-fit.png").toFile).get
        PixelImageIO.write(targetAlbedo.sRGB,outputDir.resolve(s"albedo-target.png").toFile).get

        val fitIllumination = renderIlluminationSphere(fit)
        val targetIllumination = renderIlluminationSphere(target)
        PixelImageIO.write(fitIllumination.sRGB,outputDir.resolve(s"illumination-sphere-fit.png").toFile).get
        PixelImageIO.write(targetIllumination.sRGB,outputDir.resolve(s"illumination-sphere-target.png").toFile).get

        val fitMesh = momoNoShadowRenderer.instance(fit)
        val targetMesh = momoFullPRTShadowRenderer.instance(target)
        MSHMeshIO.write(fitMesh, outputDir.resolve("mesh-fit.msh.gz").toFile).get
        MSHMeshIO.write(targetMesh, outputDir.resolve("mesh-target.msh.gz").toFile).get

        (fitId, evaluateFit(
          FitData(fit, fitImage, fitAlbedo, fitIllumination, fitMesh.shape),
          FitData(target, targetImage, targetAlbedo, targetIllumination, targetMesh.shape)
        ))
      }
    }

    // Waits for every plain evaluation; if any one fails, the whole sequence fails and no CSV is
    // written.
    val plainFitEvaluationFile = Future.sequence(plainEvaluation).map{ evaluations =>
      val validEvals = evaluations.flatten
      val evalFile = baseDir.resolve("evaluation-plain-fits.csv")
      println(s"writing evaluation file: $evalFile with ${validEvals.length} entries")
      ResourceManagement.using(new PrintWriter(Files.newOutputStream(evalFile))){ pw =>
        pw.println(printEvaluationCSV(validEvals))
      }
      evalFile
    }

    // Mirrors the plain evaluation but renders the fit with the shadow renderer and writes into
    // the shadow-fits folders.
    val shadowEvaluation =
      shadowFits.zip(randomData).map { case (fitFuture, targetFuture) =>
        for {
          (targetId, target) <- targetFuture
          (fitId, fitOption) <- fitFuture
        } yield fitOption.map { fit =>
          assert(targetId == fitId)
          val outputDir = baseDir.resolve("shadow-fits").resolve(fitId)

          println(s"evaluating shadow fit $fitId")
          val fitImage = momoShadowRenderer.renderImage(fit)
          val targetImage = PixelImageIO.read[RGBA](outputDir.resolve(s"target.png").toFile).get.linear

          def albedo(param: RenderParameter) = param.noLightAndColor.copy(pose = init.pose, momo = init.momo.copy(
            color = param.momo.color
          ))

          val fitAlbedo = momoShadowRenderer.renderImage(albedo(fit))
          val targetAlbedo = momoFullPRTShadowRenderer.renderImage(albedo(target))
          PixelImageIO.write(fitAlbedo.sRGB, outputDir.resolve(s"albedo-fit.png").toFile).get
          PixelImageIO.write(targetAlbedo.sRGB, outputDir.resolve(s"albedo-target.png").toFile).get

          val fitIllumination = renderIlluminationSphere(fit)
          val targetIllumination = renderIlluminationSphere(target)
          PixelImageIO.write(fitIllumination.sRGB, outputDir.resolve(s"illumination-sphere-fit.png").toFile).get
          PixelImageIO.write(targetIllumination.sRGB, outputDir.resolve(s"illumination-sphere-target.png").toFile).get

          val fitMesh = momoShadowRenderer.instance(fit)
          val targetMesh = momoFullPRTShadowRenderer.instance(target)
          MSHMeshIO.write(fitMesh, outputDir.resolve("mesh-fit.msh.gz").toFile).get
          MSHMeshIO.write(targetMesh, outputDir.resolve("mesh-target.msh.gz").toFile).get

          (fitId, evaluateFit(
            FitData(fit, fitImage, fitAlbedo, fitIllumination, fitMesh.shape),
            FitData(target, targetImage, targetAlbedo, targetIllumination, targetMesh.shape)
          ))
        }
      }

    // Entries counted here include None fits; the second count is the number of rows actually
    // written.
    val shadowFitEvaluationFile = Future.sequence(shadowEvaluation).map{ evaluations =>
      println(s"evaluation file with entries: ${evaluations.length}")
      val validEvals = evaluations.flatten
      val evalFile = baseDir.resolve("evaluation-shadow-fits.csv")
      println(s"writing evaluation file: $evalFile with ${validEvals.length} entries")
      ResourceManagement.using(new PrintWriter(Files.newOutputStream(evalFile))){ pw =>
        pw.println(printEvaluationCSV(validEvals))
      }
      evalFile
    }

    // Both stages were already started above, so this only waits for both files and fails if
    // either stage fails.
    for {
      plainFile <- plainFitEvaluationFile
      shadowFile <- shadowFitEvaluationFile
    } yield (plainFile, shadowFile)
  }

  /**
   * Experiment 2 starts only after experiment 1 has finished, because it runs inside the flatMap
   * of the first. Await.result throws on failure or after four days.
   */
  def defaultExperiments()(implicit ex: ExecutionContext) = {
    val baseDir = "/export/fileserver/experimenter/experiments/2017-prt-momo/"
    val allFiles = for {
      // experiment 1: use same age (young) for model and data
      exp1 <- runExperiment(
        numberOfFits = 50,
        numberOfSamples = 10000,
        ageYears = 0,
        randomIlluminationSelection = false,
        withExpression = false,
        outputDirectory = baseDir + "synthetic-fits"
      )
      // experiment 2: use differing age for fitting
      exp2 <- runExperiment(
        numberOfFits = 50,
        numberOfSamples = 10000,
        ageYears = 50,
        randomIlluminationSelection = false,
        withExpression = false,
        outputDirectory = baseDir + "synthetic-fits-aged"
      )
    } yield (exp1, exp2)

    val files = Await.result(allFiles, 4.days)

    println(s"generated files: $files")
  }

  @scala.annotation.tailrec
  def parseArgs(args : List[String], options : Map[Symbol, Any] = Map.empty) : Map[Symbol, Any] = args match {
    case Nil => options
    case "--samples" :: argument :: tail =>
      parseArgs(tail, options ++ Map('samples -> argument.toInt))
    case "--fits" :: argument :: tail =>
      parseArgs(tail, options ++ Map('fits -> argument.toInt))
    case "--age" :: argument :: tail =>
      parseArgs(tail, options ++ Map('age -> argument.toInt))
    case "--random-illumination" :: tail =>
      parseArgs(tail, options ++ Map('randomIllumination -> true))
    case "--with-expression" :: tail =>
      parseArgs(tail, options ++ Map('withExpression -> true))
    case "--output" :: argument :: tail =>
      parseArgs(tail, options ++ Map('output -> argument))
    case "--run-defaults" :: tail =>
      parseArgs(tail, options ++ Map('runAll -> true))
    case string :: _ => throw new IllegalArgumentException(string)
  }

  def main(args: Array[String]) {
    import scala.concurrent.ExecutionContext.Implicits.global

    val options = parseArgs(args.toList)

    println(s"started experiment with options:")
    println(options)

    // With --run-defaults, all other options are ignored.
    if(options.contains('runAll)){
      defaultExperiments()
    } else {
      // Values are stored as Any, so they are cast back; the defaults are 20 fits, 10000 samples
      // and age 0.
      val numberOfFits = options.getOrElse('fits, 20).asInstanceOf[Int]
      val numberOfSamples = options.getOrElse('samples, 10000).asInstanceOf[Int]
      val ageYears = options.getOrElse('age, 0).asInstanceOf[Int]
      val randomIlluminationSelection = options.contains('randomIllumination)
      val withExpression = options.contains('withExpression)
      val outputDirectory = options.getOrElse('output, "/home/experimenter/work/momo-prt-experiments/synthetic-fits").asInstanceOf[String]

      val experimentEvaluationFiles = runExperiment(
        numberOfFits = numberOfFits,
        numberOfSamples = numberOfSamples,
        ageYears = ageYears,
        randomIlluminationSelection = randomIlluminationSelection,
        withExpression = withExpression,
        outputDirectory = outputDirectory
      )
      // Await.ready does not rethrow a failure, and it throws only on timeout; the line below
      // prints the Future's string form, which shows whether it succeeded or failed.
      Await.ready(experimentEvaluationFiles, 48.hours)
      println(s"evaluation files: $experimentEvaluationFiles")
    }
  }
}
