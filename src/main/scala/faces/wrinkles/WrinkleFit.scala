/*
 * Fits wrinkle widths and depths onto an already fitted face image by Metropolis-Hastings
 * sampling. It loads the best render parameters, the target image in linear color, a
 * shadow-corrected morphable model and a wrinkle map, then lifts the mapped wrinkle curves onto
 * the fitted face shape. Every wrinkle point is reset to one starting size. The chain runs 1000
 * steps. Each proposed size change is scored against the target, and the chain's images and its
 * best rendering are written in sRGB.
 */
package faces.wrinkles

import java.io.File

import faces.paper.fit.ClampedPixelEvaluator
import faces.paper.gamma.GammaWrinkledImageLogger
import faces.paper.model.DefaultRenderingModel.getMeshRenderer
import faces.paper.utils.RGBsRGBConversion._
import scalismo.faces.color.RGBA
import scalismo.faces.image.BufferedImageConverter
import scalismo.faces.io.{MoMoIO, PixelImageIO, RenderParameterIO}
import scalismo.faces.sampling.face.evaluators.PixelEvaluators.IsotropicGaussianPixelEvaluator
import scalismo.faces.sampling.face.evaluators.{HistogramRGB, IndependentPixelEvaluator}
import scalismo.faces.sampling.face.loggers.{ParametersFileLogger, PrintLogger}
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.loggers.BestSampleLogger
import scalismo.sampling.loggers.ChainStateLogger.implicits._
import scalismo.sampling.loggers.ChainStateLoggerContainer.implicits._
import scalismo.sampling.proposals.MixtureProposal
import scalismo.sampling.proposals.MixtureProposal.implicits._

object WrinkleFit {

  def main(args: Array[String]) {
    scalismo.initialize()

    // A fixed seed makes the sampled chain repeat exactly from run to run.
    implicit val rnd = scalismo.utils.Random(1024)
    val base = new File("/home/someuser/work/fits-shadow-experiment/stock_histbg_100lightsamples_190pc_2048/woman-1795054_1920_l7_face12_shOrder_3_withShadowOpt_shadowCorrected/")
    val rps = RenderParameterIO.read(new File(base, "fit-best.rps")).get
    // The target is turned into linear color so it matches renderer output, which is only
    // converted back with toSRGB when written.
    val target = PixelImageIO.read[RGBA](new File(base, "target.png"))(BufferedImageConverter.ConverterRGBA).get.linear

    val modelShadows = MoMoIO.read(new File("/home/someuser/work/gamma-correct-shadow-correct/model/basel_l7_face12_pca_shadow_corrected.h5")).get
    val wrinkleReference = modelShadows.referenceMesh

    val rcSamples = 30
    val prtRenderer = getMeshRenderer(bgColor = RGBA.BlackTransparent)_
    val profile = new LinearWrinkleProfile
    val wrinkleRenderer = new ParametricWrinkleMoMoRenderer(modelShadows, profile, prtRenderer, wrinkleReference)

    val targetWrinkleImage = PixelImageIO.read[Double](new File(base, "wrinkleMap.png"))(BufferedImageConverter.ConverterDouble).get
    // Gives one correspondence per reference vertex, in vertex order.
    val corr = wrinkleReference.position.map(Correspondence(_))
    // Wrinkle positions come from the wrinkle map projected with the fitted pose and the shape of
    // the fitted coefficients.
    val wrinkles = Wrinkle.extractFromImage(targetWrinkleImage, rps.pointShader, rps.imageSize, modelShadows.instance(rps.momo.coefficients).shape, corr, defaultWidth=0.5, defaultDepth=0.5)
    def jitter() = {
      val a = 0.01
      (a,a)
    }
    // every wrinkle point starts with width 2.0 and depth 0.0
    val wrinkles_ = wrinkles.zipWithIndex.map{case (w, i) =>
      Wrinkle(w.positions.map { p =>
        jitter()
        WrinklePointParameter(p.position, 2.0, 0.0)
      })
    }
    // This parameter is the chain's starting state. Only wrinkle sizes change during sampling, and
    // the render parameters stay fixed.
    val param = WrinkleParameter(wrinkles_, rps)

    // Renders the starting state once so it can be compared with the fit.
    val rendering = wrinkleRenderer.renderImage(param)
    println("blubb")
    PixelImageIO.write(toSRGB(rendering),new File(base, "0000_rendering_wrinkles.png"))(BufferedImageConverter.ConverterRGBA).get

    val proposal = MixtureProposal(
      GaussianWrinkleSizeProposal(0.005, 0.005) +
        GaussianIndividualWrinkleSizeProposal(0.005))

    // The background is scored by a color histogram of the target itself, built with 25 bins.
    val histBGEval = HistogramRGB.fromImageRGBA(target, 25)
    val sdev = 0.043f
    val pixEval = IsotropicGaussianPixelEvaluator(sdev)
    val imgEval = IndependentPixelEvaluator(new ClampedPixelEvaluator(pixEval), histBGEval)

    val outputDir = new File("/home/someuser/tmp/outputWrinkleFit-individual/")
    outputDir.mkdirs()
    // Each sample is rendered and scored against the target with the clamped Gaussian pixel model.
    val allEval = new ImageWrinkleRendererEvaluator(wrinkleRenderer, imgEval.toDistributionEvaluator(target))
    val logger = new GammaWrinkledImageLogger(wrinkleRenderer, new File(outputDir.toString + "/"), "mc-").withBackground(target)
    val bestLogger = BestSampleLogger(allEval)
    val fileLogger = ParametersFileLogger(new File(outputDir.toString + "/"), "mc-")
    val consoleLogger = PrintLogger(Console.out, "").verbose

    val imageFitter = MetropolisHastings(proposal, allEval)

    // The iterator is lazy, so toIndexedSeq forces all 1000 steps to run and every sample to reach
    // the loggers.
    imageFitter.iterator(param, consoleLogger).loggedWith(logger :+ bestLogger).take(1000).toIndexedSeq
    PixelImageIO.write(toSRGB(wrinkleRenderer.renderImage(bestLogger.currentBestSample().get)), new File(outputDir, "fit-best.png"))(BufferedImageConverter.ConverterRGBA).get
  }

}
