/*
 * Compares face fitting with a precomputed-radiance-transfer (PRT) renderer against a standard
 * morphable-model renderer. It first fits both renderers to one photograph with its landmarks. It
 * then builds four synthetic targets by rendering, with the PRT renderer, the sampled shape and
 * random gray spherical-harmonics light that most separate the two renderers, and fits both
 * renderers to each target. All fits run as futures on a shared four-thread pool and are awaited
 * before the pool is shut down. Each final fit is scored against its ground truth, and for each
 * measure the script prints the mean, the variance and a Wilcoxon signed-rank p-value over the
 * paired results.
 */
package miralio

import java.io.{File, PrintStream, OutputStream}
import java.util.concurrent.Executors

import breeze.linalg.{DenseVector, norm}
import breeze.stats.meanAndVariance, breeze.stats.meanAndVariance.MeanAndVariance
import ch.dorralia.cs.gravis.tutorial.string2File
import ch.dorralia.cs.gravis.tutorial.figure.InteractiveFigure
import faces.paper.model.LinearTransferModelIO
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.parametricrendering.decorators.PersistentCaching
import faces.render.prt.transfermodelling.RenderingModel
import faces.render.prt.transfermodelling.parametermodels.LambertParameterModel
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.LinearTransferModel
import org.apache.commons.math3.stat.inference.WilcoxonSignedRankTest

import scalismo.faces.color.RGBA
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.faces.image.PixelImage
import scalismo.faces.io.{PixelImageIO, TLMSLandmarksIO, MoMoIO}
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.MoMoCoefficients
import scalismo.faces.parameters._
import scalismo.geometry._
import scalismo.utils.Random
import tutorial.prt._

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration._

object C5_Fitting extends App {

  val momoFn = new File("data/supplied/model2017-1_bfm_nomouth_l5.h5")
  val momoDeluminatedFn = new File("data/supplied/model2017-1_no_self_shadowing_bfm_nomouth_l5.h5")
  val tfModelFn = "data/supplied/transferModel_model2017-1_no_self_shadowing_bfm_nomouth_l5.h5"
  scalismo.initialize()

  /**
   * Both models keep 50 shape and 30 color components, the same counts the fitters are given as
   * nShpPC and nTexPC.
   */
  val momo = MoMoIO.read(momoFn).get.neutralModel.truncate(50,30)
  val momoDeluminated = MoMoIO.read(momoDeluminatedFn).get.neutralModel.truncate(50,30)
  val linearTransferModel : LinearTransferModel = LinearTransferModelIO.readTransferModel(tfModelFn).get

  /**
   * Fixed seed for the implicit random source used by model sampling and the illumination draws in
   * sampleTarget.
   */
  implicit val rnd = Random(194205L)

  val technique = LambertTechnique.withDecorator(PersistentCaching.apply).withCachingPath("tmp/prt-cache/illumination")
  /**
   * Transfer is estimated with 900 occlusion rays per sample, no interreflection bounces and 3 SH
   * bands, which means 9 coefficients.
   */
  val parameterModel = LambertParameterModel(technique)
    .withParameterModifier(_.withOcclusionRaycastSamples(900)
    .withLightBounces(0)
    .withShBands(3))
  val momoRendererPrt = RenderingModel(technique)
      .withParameterModel(parameterModel)
      .withTransferModel(linearTransferModel)
      .getParametricMoMoRenderer(momoDeluminated)
      .withClearColor(RGBA.BlackTransparent).cached(5)
  val momoRenderer = MoMoRenderer(momo, RGBA.BlackTransparent).cached(5)

  val name = "federer"
  val targetImage = PixelImageIO.read[RGBA](new File(s"data/fitting/${name}.png")).get
  val targetLandmarks = TLMSLandmarksIO.read2D(new File(s"data/fitting/${name}.tlms")).get

  /**
   * Without ground truth, the only score is the image error against the photograph.
   */
  val metricNoGT = createMetric(targetImage)

  val prtPanel = new InteractiveFittingPanel(momoRendererPrt, targetImage, metricNoGT)
  val loggerPrt = prtPanel.subSampled(10)
  val figurePRT = new InteractiveFigure("Fitting PRT",targetImage.width,targetImage.height+90,RGBA.White,prtPanel)

  val stdPanel = new InteractiveFittingPanel(momoRenderer, targetImage, metricNoGT)
  val loggerStd = stdPanel.subSampled(10)
  val figureStd = new InteractiveFigure("Fitting Standard",targetImage.width,targetImage.height+90,RGBA.White,stdPanel)

  val pool = Executors.newFixedThreadPool(4)
  implicit val ec = ExecutionContext.fromExecutor(pool)

  val iterations = 100
  /**
   * Shared starting parameters for every fit, and the base that the synthetic targets change by
   * mesh and illumination.
   */
  val init = RenderParameter.defaultSquare.withImageSize(ImageSize(128,128))

  val experiment1 = Future {
    val fitter = PRTFitter(momoRendererPrt, iterations, withSHLOptimizer = true,
      withPoseInitialization = true, adaptDistance = true, withFocalLength = true,
      nShpPC = 50, nTexPC = 30, pixelValueSdev = 0.043, lmSdev = 2.0)
    fitter.fit(targetImage, targetLandmarks, init, loggerPrt, "tmp/fitting/prt")
  }
  val experiment2 = Future {
    val fitter = PRTFitter(momoRenderer, iterations, withSHLOptimizer = true,
      withPoseInitialization = true, adaptDistance = true, withFocalLength = true,
      nShpPC = 50, nTexPC = 30, pixelValueSdev = 0.043, lmSdev = 2.0)
    fitter.fit(targetImage, targetLandmarks, init, loggerStd, "tmp/fitting/std")
  }
  // Blocks the main thread until each photograph fit finishes; a TimeoutException is thrown if one
  // takes longer than 30000 seconds.
  Await.result(experiment1, 30000 second)
  Await.result(experiment2, 30000 second)

  val numberOfExperiments = 4
  val targets = (0 until numberOfExperiments)
    .map(i => {
      val (diffMesh,diffIllum,targetParam,instMoMo,instDelum, targetMesh) = sampleTarget(200)
      // The same sampled mesh is expressed in both models: deluminated coefficients for the PRT
      // renderer, standard ones for the standard renderer.
      val gtGlobal = targetParam.withMoMo(instDelum)
      val gtLocal = targetParam.withMoMo(instMoMo)
      // Targets are always rendered with PRT, so only the PRT fitter has a forward model that
      // matches the data.
      val targetImage = clamp(momoRendererPrt.renderImage(gtGlobal))
      // Landmark ids that render no landmark are dropped by the flatMap.
      val targetLandmarks = momoRendererPrt.allLandmarkIds.flatMap(momoRendererPrt.renderLandmark(_, gtGlobal))

      PixelImageIO.write(targetImage,new File(s"target_$i.png")).get

      println(s"selected target. Difference due shape selection: $diffMesh. Difference due to shape and illumination selection: $diffIllum")
      // return
      (targetImage, targetLandmarks, gtLocal, gtGlobal)
    })

  /**
   * The tuple order here maps gtLocal to targetRenderParameterMoMo and gtGlobal to
   * targetRenderParameterDelum.
   */
  val experiments = for (((targetImage, targetLandmarks, targetRenderParameterMoMo, targetRenderParameterDelum), i) <- targets.zipWithIndex) yield {
    val metricPRT = createMetricWithGroundTruth(targetRenderParameterDelum, targetImage)
    val prtPanel = new InteractiveFittingPanel(momoRendererPrt, targetImage, metricPRT)
    val loggerPrt = prtPanel.subSampled(100) //logger for chain state
    new InteractiveFigure(s"Fitting PRT $i",prtPanel.w,prtPanel.h,RGBA.White,prtPanel)

    val metricStd = createMetricWithGroundTruth(targetRenderParameterMoMo, targetImage)
    val stdPanel = new InteractiveFittingPanel(momoRenderer, targetImage, metricStd)
    val loggerStd = stdPanel.subSampled(100)
    new InteractiveFigure(s"Fitting Standard $i",prtPanel.w,prtPanel.h,RGBA.White,stdPanel)

    // Every byte written is discarded, which silences the fitters' console output for the
    // synthetic runs.
    val consoleLogging = new PrintStream(new OutputStream {
      override def write(i: Int): Unit = {}
    })

    (
      Future {
        // These synthetic fits start from init with pose initialization and distance adaptation
        // off, and use tighter noise values (0.03 and 1.0) than the photograph fits.
        val fitter = PRTFitter(momoRendererPrt, iterations, withSHLOptimizer = true,
          withPoseInitialization = false, adaptDistance = false,
          nShpPC = 50, nTexPC = 30, pixelValueSdev = 0.03, lmSdev = 1.0, printStream = consoleLogging)
        fitter.fit(targetImage, targetLandmarks, init, loggerPrt, s"tmp/fitting/prt/$i")
      },
      Future {
        val fitter = PRTFitter(momoRenderer, iterations, withSHLOptimizer = true,
          withPoseInitialization = false, adaptDistance = false,
          nShpPC = 50, nTexPC = 30, pixelValueSdev = 0.03, lmSdev = 1.0, printStream = consoleLogging)

        fitter.fit(targetImage, targetLandmarks, init, loggerStd, s"tmp/fitting/std/$i")
      }, targetImage, targetRenderParameterDelum, targetRenderParameterMoMo)
  }

  // collect results
  val results = experiments
    .map(exp => {
      // The futures already started when experiments was built, so all eight fits are queued at
      // once; these awaits only collect them in order.
      val prt = Await.result(exp._1, Duration.Inf)
      val std = Await.result(exp._2, Duration.Inf)
      (prt,std,exp._3,exp._4, exp._5)
    })
  // Runs after every result is in; the fixed pool's non-daemon threads would otherwise keep the
  // JVM alive.
  pool.shutdown()

  // compute all metrics for all experiments
  val metricData = results
    .map(r => (
      createMetricWithGroundTruth(r._4,r._3).computeMetricData(momoRendererPrt, r._1), //results PRT
      createMetricWithGroundTruth(r._5,r._3).computeMetricData(momoRenderer, r._2))) //results MoMo

  /**
   * Key names come from the first experiment's PRT map, and both maps share the same keys because
   * they come from createMetricWithGroundTruth. With zero experiments, metricData(0) throws.
   */
  val valuesPerMeasure  = metricData(0)._1.keys
    .map(errorMeasureName => {
      val values = metricData.map(data => (data._1(errorMeasureName), data._2(errorMeasureName)))
      (errorMeasureName, values)
    }).toMap

  val muVar = for ((name,data) <- valuesPerMeasure) yield {
    val mvPrt: MeanAndVariance = meanAndVariance(data.map(_._1).toArray)
    val mvStd: MeanAndVariance = meanAndVariance(data.map(_._2).toArray)
    (name, (mvPrt, mvStd))
  }

  muVar.foreach({ case (name, (mvPrt,mvStd)) =>
    println(f"PRT $name mu: ${mvPrt.mean}%2.4f var: ${mvPrt.variance}%2.4f")
    println(f"Std $name mu: ${mvStd.mean}%2.4f var: ${mvStd.variance}%2.4f")
  })

  println("metric / P value")
  for ((name,values) <- valuesPerMeasure) {
    val test = new WilcoxonSignedRankTest()
    // Paired test over the four PRT and standard values of one measure; passing false asks for the
    // normal-approximation p-value rather than the exact one.
    println(name + " " + test.wilcoxonSignedRankTest(values.map(_._1).toArray, values.map(_._2).toArray, false))
  }

  //
  // helper functions
  //

  def avgImageError(rendering: PixelImage[RGBA], targetImage: PixelImage[RGBA]): Double = {
    var nPixels = 0
    // Only fully opaque rendered pixels are counted; all others add 0.0 and are left out of
    // nPixels.
    val pixelsToCompare = rendering.mapWithIndex({ (px,x,y) =>
      if (px.a == 1.0) {
        val diff = px - targetImage(x, y)
        nPixels = nPixels + 1
        diff.toRGB.norm
      } else {
        0.0
      }
    })
    // If no pixel has alpha 1.0, this is 0.0 / 0 and yields NaN.
    pixelsToCompare.values.toIndexedSeq.sum / nPixels
  }

  def createMetric(targetImage: PixelImage[RGBA]): FittingMetric =
    new FittingMetric {
      override def computeMetricData(momoRenderer: MoMoRenderer, param: RenderParameter): Map[String, Double] = {
        val rendering = momoRenderer.renderImage(param)
        Map(("averageImageError", avgImageError(rendering, targetImage)))
      }
    }

  def absoluteDifferenceToGlobalIllumination(targetParam: RenderParameter, targetInstanceMoMo: MoMoInstance, targetInstanceDelum: MoMoInstance): Double = {
    val targetRenderParameterDelum = targetParam.withMoMo(targetInstanceDelum)
    val targetImage = clamp(momoRendererPrt.renderImage(targetRenderParameterDelum))

    val targetRenderParameterMoMo = targetParam.withMoMo(targetInstanceMoMo)
    val targetImageLocal = clamp(momoRenderer.renderImage(targetRenderParameterMoMo))

    // The sum below covers every pixel of both images, but it is divided only by the count of
    // fully opaque pixels in the PRT rendering.
    val nPixels = targetImage.values.filter(_.a == 1.0).length

    // Pixels are paired by position, which holds because both renderings use the same parameters
    // and so the same 128x128 size.
    val diff = (targetImage.values.toIndexedSeq, targetImageLocal.values.toIndexedSeq).zipped.map((a,b) => (a - b).toRGB.norm).sum
    diff / nPixels
  }

  def sampleTarget(n: Int): (Double, Double, RenderParameter, MoMoCoefficients, MoMoCoefficients, VertexColorMesh3D) = {

    val ambient = SphericalHarmonicsLight.ambientWhite

    // First stage: from n shapes sampled under ambient white light, keep the one whose PRT and
    // standard renderings differ most. With n = 200, this costs 400 renderings.
    val (diffMesh, targetMesh, targetInstanceDeluminated, targetInstanceMoMo) = {
      (0 until n)
        .map(x => {
          val targetMesh = momo.sample()
          val targetInstanceMoMo = momo.coefficients(targetMesh)
          val targetInstanceDeluminated = momoDeluminated.coefficients(targetMesh)

          val targetParam = init.withEnvironmentMap(ambient)
          val diff = absoluteDifferenceToGlobalIllumination(targetParam, targetInstanceMoMo, targetInstanceDeluminated)

          (diff, targetMesh, targetInstanceDeluminated, targetInstanceMoMo)
        })
        .maxBy(_._1) // biggest difference due to global illumination
    }

    val (diffIllum, param, instMoMo, instDelum) = {
      (0 until n)
        .map(x => {

          // Each of the 9 coefficients uses one standard-normal draw for all three channels, so
          // the light is gray.
          val randomIllumination = SphericalHarmonicsLight(
            for (i <- 0 until 9) yield {
              val v = rnd.scalaRandom.nextGaussian()
              Vector(v, v, v)
            }
          )

          val targetParam = init.withEnvironmentMap(randomIllumination)
          // Second stage: with the chosen shape fixed, keep whichever of the n random lights makes
          // the two renderings differ most.
          val diff = absoluteDifferenceToGlobalIllumination(targetParam, targetInstanceMoMo, targetInstanceDeluminated)

          (diff, targetParam, targetInstanceMoMo, targetInstanceDeluminated)
        })
        .maxBy(_._1) // biggest difference due to global illumination
    }

    (diffMesh, diffIllum, param, instMoMo, instDelum, targetMesh)
  }

  def createMetricWithGroundTruth(targetParam: RenderParameter, targetImage: PixelImage[RGBA]) =
    new FittingMetric {
      override def computeMetricData(momoRenderer: MoMoRenderer, param: RenderParameter): Map[String, Double] = {

        val rendering = momoRenderer.renderImage(param)

        // Both instances come from the same renderer, so shape and color are compared in the
        // coordinates of that renderer's model.
        val instTarget = momoRenderer.instance(targetParam)
        val instCurrent = momoRenderer.instance(param)

        val imageError = avgImageError(rendering, targetImage)

        val nCoeffsShape = param.momo.coefficients.shape.length
        // Mean Euclidean distance between corresponding vertices of the ground-truth mesh and the
        // fitted mesh.
        val avgShapeError = (instTarget.shape.position.pointData, instCurrent.shape.position.pointData).zipped.map((a,b) => (a-b).norm).sum / instTarget.shape.pointSet.numberOfPoints

        val avgTextureError = (instTarget.color.pointData,instCurrent.color.pointData).zipped.map((a,b) => (a-b).toRGB.norm).sum / instTarget.shape.pointSet.numberOfPoints

        // illumination coefficients are zero-padded to a common length before comparing
        val m = math.max(targetParam.environmentMap.coefficients.length * 3, param.environmentMap.coefficients.length * 3)
        // For example, a 9-coefficient target and a 16-coefficient fit give m = 48, and the target
        // vector gets 21 trailing zeros.
        val illumError = norm(DenseVector(targetParam.environmentMap.coefficients.flatMap(_.toArray).toArray.padTo(m, 0.0)) -
          DenseVector(param.environmentMap.coefficients.flatMap(_.toArray).toArray.padTo(m, 0.0)))

        // pose difference
        val posError = (targetParam.pose.translation - param.pose.translation).norm

        Map(("avgImageError", imageError),("avgShapeError",avgShapeError), ("avgTextureError", avgTextureError), ("IlluminationError",illumError),("PositionError",posError))
      }
    }
}
