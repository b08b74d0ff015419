package miralio

import java.awt.event.KeyEvent

import ch.dorralia.cs.gravis.tutorial.string2File
import ch.dorralia.cs.gravis.tutorial.figure.{InteractiveFigure, InteractiveRenderPanel}
import faces.paper.model.LinearTransferModelIO
import faces.paper.utils.{relativeImageError, sampleOnSphere}
import faces.render.prt.parametricrendering.decorators.{PersistentCaching, ProfiledTechnique}
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.rgbSHVectorToScalismoLight
import faces.render.prt.transfermodelling.RenderingModel
import faces.render.prt.transfermodelling.parametermodels.LambertParameterModel
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.{CoefficientGrid, LinearTransferModel}
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.CoefficientSelector.RangeSelector
import faces.render.prt.transfermodelling.transfermodels.{ExactTransferModel, MeanTransferModel}
import org.sameersingh.scalaplot.XYData
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.momo.MoMoCoefficients
import scalismo.faces.parameters.RenderParameter
import scalismo.utils.Random
import tutorial.prt._

object C2_BuildingTheModel extends App {

  // rendering framework with profiling and persistent caching
  val technique = LambertTechnique
    .withDecorator(ProfiledTechnique(_))
    .withDecorator(PersistentCaching(_))
    .withCachingPath("tmp/prt-cache/model-builder")
  /**
   * The no-shadows renderer derives from this model, so these settings apply to it as well, except
   * occlusion.
   */
  val parameterModel = LambertParameterModel(technique)
    .withParameterModifier(_.withOcclusionRaycastSamples(900) // high-quality occlusion
      .withLightBounces(0) // no interreflections
      .withShBands(3))

  // principal component model: from prepared tutorial version of the model
  scalismo.initialize()
  /**
   * Reading the model needs scalismo initialised, hence the call just above.
   */
  val momo  = tutorial.prt.readMoMo("data/supplied/model2017-1_bfm_nomouth_l5.h5")

  // importance sampling in the coefficient domain
  val coefficientSampling: Seq[Seq[Double]] =
    CoefficientGrid.sampling_2p2_2p2_2p2_2p2_2p2 // predefined grid sampling
  val coefficientSamples = CoefficientGrid(coefficientSampling) // generate grid sampling
  println(s"Number of face samples: ${coefficientSamples.size}")

  // model: which coefficients are influenced by albedo/lighting coefficients in this example
  val coefficientSelector = RangeSelector(5, 0, 0, affineBias = true)

  // linear model: the actual model is solved here
  val linearTransferModel = LinearTransferModel.buildModel(
    technique, parameterModel, momo, coefficientSamples, coefficientSelector)

  // save the model for later use
  LinearTransferModelIO.saveTransferModel(linearTransferModel, "data/model/model.h5").get

  // build some renderers from the model

  // from the new approximate PRT model
  val modelRenderer = RenderingModel(technique)
    .withParameterModel(parameterModel)
    .withTransferModel(linearTransferModel)
    .getParametricMoMoRenderer(momo)
    .withClearColor(RGBA.WhiteTransparent)

  // mean transfer for all faces
  val meanRenderer = RenderingModel(technique)
    .withParameterModel(parameterModel)
    .withTransferModelTemplate(MeanTransferModel(momo))
    .getParametricMoMoRenderer(momo)
    .withClearColor(RGBA.WhiteTransparent)

  // exact PRT rendering for each individual
  val exactRenderer = RenderingModel(technique)
    .withParameterModel(parameterModel)
    .withTransferModelTemplate(ExactTransferModel(_, _))
    .getParametricMoMoRenderer(momo)
    .withClearColor(RGBA.WhiteTransparent)

  // no shadows rendering
  val noShadowsRenderer = RenderingModel(technique)
    .withParameterModel(parameterModel.withParameterModifier(p => p.withoutOcclusion))
    .withTransferModelTemplate(ExactTransferModel(_, _))
    .getParametricMoMoRenderer(momo)
    .withClearColor(RGBA.WhiteTransparent)

  // explore the new model
  val renderPanel = new InteractiveRenderPanel with InteractiveMoMoInstance with DefaultLightingEnvironments {
    override def render(param: RenderParameter): PixelImage[RGBA] = {

      // Keys 1 to 4 pick the renderer; key 1 or no selection falls back to the learned PRT
      // model.
      val renderer = input.getToggleGroup(KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4) match {
        case Some(KeyEvent.VK_1) | None => modelRenderer // PRT model
        case Some(KeyEvent.VK_2) => noShadowsRenderer
        case Some(KeyEvent.VK_3) => meanRenderer
        case Some(KeyEvent.VK_4) => exactRenderer
      }

      // momoInstance and light come from the mixed-in traits.
      renderer.renderImage(param.withMoMo(momoInstance).withEnvironmentMap(light.rgb))
    }
  }
  val figC2 = new InteractiveFigure("Demo", interactiveRenderPanel = renderPanel)

  // validation
  implicit val rnd = Random(-1971L)

  // samples at different distances to origin, with supplied maximum radius and number of samples
  val validationRadii = 0.0 to 8.0 by 1.0
  val validationSamplesPerRadius = 5
  /**
   * 9 radii (0 to 8) times 5 samples gives 45 validation faces; shape and color are drawn at
   * radius r in 10 dimensions, expression at radius 0.
   */
  val validationSamples = for (r <- validationRadii) yield {
    Seq.fill(validationSamplesPerRadius)(MoMoCoefficients(
      sampleOnSphere(r, 10),
      sampleOnSphere(r, 10),
      sampleOnSphere(0.0, 1))
    )
  }

  // environment map to take validation samples in
  val validationParameters = RenderParameter.defaultSquare.withEnvironmentMap(validationLightA)

  // approximating models
  val approximateRenderers = Seq(noShadowsRenderer, meanRenderer, modelRenderer)

  // iterate over validation samples to obtain aggregated results
  val results = (for (samplesAtRadius <- validationSamples) yield {
    val relativeErrors = for (sample <- samplesAtRadius) yield {
      // exact solution is ground truth
      val params = validationParameters.withMoMo(sample)
      // Rendered once per sample and shared by all three approximations, so each error is measured
      // against the same image.
      val groundTruth = exactRenderer.renderImage(params)
      // error is averaged over all samples
      for (renderer <- approximateRenderers) yield {
        relativeImageError(renderer.renderImage(params), groundTruth)
      }
    }
    // aggregate to percent error
    relativeErrors.transpose.map(_.sum / validationSamplesPerRadius * 100)
  }).transpose

  // show validation plot for visual overview
  import org.sameersingh.scalaplot.Implicits._
  /**
   * Series labels rely on results following the order of approximateRenderers, so reordering that
   * list mislabels the plot.
   */
  val chart = xyChart(new XYData(
    validationRadii -> Y(results(0), "Local Illumination Model"),
    validationRadii -> Y(results(1), "Mean Transfer"),
    validationRadii -> Y(results(2), "MoMo Transfer")),
    x = Axis("mahalanobis distance to mean"), y = Axis("average RGB magnitude to PRT in %"),
    showLegend = true)
  output(GUI, chart)

}
