/*
 * Builds preconfigured PRT renderers for a morphable face model or a bare mesh, all sharing one
 * Lambert technique setup, one parameter modifier (occlusion rays, bounce count, SH bands) and one
 * set of default PRT render parameters. The MoMo variants differ only in where transfer comes
 * from: exact simulation, a mean-transfer model, or a supplied linear transfer model. The mesh
 * variants build Lambert parameters straight from a shape and per-vertex color, optionally with a
 * transfer already computed. main loads a model from disk and writes comparison images of three
 * renderers under four lightings.
 */
package faces.paper.model

import faces.apps.prt.transferrenderer.EnvironmentMaps
import faces.render.prt.GreyOrRGB
import faces.render.prt.numerics.SH.SHProjectionSamples
import faces.render.prt.numerics.VectorsOnUnitSphere
import faces.render.prt.parametricrendering._
import faces.render.prt.parametricrendering.decorators.{PersistentCaching, ProfiledTechnique}
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.parametricrendering.techniques.parameters.LambertParameters
import faces.render.prt.transfermodelling.{ParameterModel, RenderingModel}
import faces.render.prt.transfermodelling.parametermodels.LambertParameterModel
import faces.render.prt.transfermodelling.transfermodels._
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.LinearTransferModel
import faces.render.prt.transfersimulation.Transfer
import java.io.File
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.momo.MoMo
import scalismo.faces.parameters._
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.geometry.Vector
import scalismo.mesh.{MeshSurfaceProperty, TriangleMesh3D}

/**
 * Useful defaults for prt rendering
 */
object DefaultRenderingModel {

  /**
   * Fed to withLightBounces by parameterModifier, so every renderer built here uses this bounce
   * count.
   */
  val bounces = 0
  /**
   * Also used by main as the SH order, so its random light has 3*3 = 9 coefficients.
   */
  val shBands = 3

  /**
   * The 900 grid directions become the occlusion raycast samples in parameterModifier.
   */
  val occlusionSamples = VectorsOnUnitSphere(900, VectorsOnUnitSphere.SphericalGrid)

  /**
   * Each call builds a fresh decorator chain in a local var. Profiling is applied first and
   * caching second, so the cache wraps the profiled technique.
   */
  def technique(profiled: Boolean = true, cached: Boolean = true): ParametricPrtTechnique[LambertParameters, Unit] = {
    var technique: ParametricPrtTechnique[LambertParameters, Unit] = LambertTechnique
    if (profiled) technique = technique.withDecorator(new ProfiledTechnique(_))
    // The cache path under /tmp is set only when caching is enabled.
    if (cached) technique = technique.withDecorator(PersistentCaching(_)).withCachingPath("/tmp/prt-cache")
    technique
  }

  /**
   * Attached as the default to every MoMo renderer below, and passed explicitly in
   * getMeshRenderer.
   */
  val defaultPrtParameters: PrtRenderParameter = PrtRenderParameter.default.withLightIntensityFix

  /**
   * Applied after the technique's default parameters are built, so these three settings override
   * whatever the defaults held.
   */
  val parameterModifier: (LambertParameters) => LambertParameters = _
    .withOcclusionRaycastSamples(occlusionSamples).withLightBounces(bounces).withShBands(shBands)

  /**
   * Passed as a template function; RenderingModel supplies the technique when it builds the model.
   */
  def defaultParameterModel(technique: ParametricPrtTechnique[LambertParameters, Unit]): ParameterModel[LambertParameters, Unit] = {
    LambertParameterModel(technique).withParameterModifier(parameterModifier)
  }

  /**
   * Transfer is simulated exactly per face through ExactTransferModel, built from the two
   * arguments the template receives.
   */
  def withExactTransfer(model: MoMo, profiled: Boolean = true, cached: Boolean = true): ParametricPrtMoMoRenderer[LambertParameters, Unit] = {
    RenderingModel(technique(profiled, cached))
      .withParameterModelTemplate(defaultParameterModel)
      .withTransferModelTemplate(ExactTransferModel(_, _))
      .toModel.getParametricMoMoRenderer(model).withDefaultPrtRenderParameters(defaultPrtParameters)
  }

  /**
   * The mean-transfer template is partially applied with the model, leaving the two template
   * arguments open.
   */
  def withMeanTransfer(model: MoMo, profiled: Boolean = true, cached: Boolean = true) = {
    RenderingModel(technique(profiled, cached))
      .withParameterModelTemplate(defaultParameterModel)
      .withTransferModelTemplate(MeanTransferModel(model)(_, _))
      .toModel.getParametricMoMoRenderer(model).withDefaultPrtRenderParameters(defaultPrtParameters)
  }

  /**
   * Caching is forced off here, and the transfer model is given as a ready instance rather than a
   * template.
   */
  def withLinearTransferModel(model: MoMo, linearTransferModel: LinearTransferModel, profiled: Boolean = true) = {
    RenderingModel(technique(profiled, cached = false))
      .withParameterModelTemplate(defaultParameterModel)
      .withTransferModel(linearTransferModel)
      .toModel.getParametricMoMoRenderer(model).withDefaultPrtRenderParameters(defaultPrtParameters)
  }

  /**
   * The color BRDF is set before parameterModifier runs, so the modifier's occlusion, bounce and
   * band settings win.
   */
  def getRenderer(shape: TriangleMesh3D, color: MeshSurfaceProperty[RGBA], profiled: Boolean = true, cached: Boolean = true): ParametricPrtImageRender = {
    val t = technique(profiled, cached)
    val p = parameterModifier(t.getDefaultParameters(shape).withColoredBrdf(color))

    t.getRenderer(p)
  }

  /**
   * Curried so that fixing bgColor and the flags yields a (RenderParameter, mesh, color) => image
   * function. Each call builds a new technique and renderer.
   */
  def getMeshRenderer(bgColor: RGBA, profiled: Boolean = true, cached: Boolean = true)
                     (parameters: RenderParameter, shape: TriangleMesh3D, color: MeshSurfaceProperty[RGBA]): PixelImage[RGBA] = {
    getRenderer(shape, color, profiled, cached)
      .withClearColor(bgColor)
      .renderImage(parameters, defaultPrtParameters)
  }

  /**
   * Same parameter path as getRenderer, but the given grey or RGB transfer is handed to the
   * technique.
   */
  def getRendererWithGivenTransfer(shape: TriangleMesh3D, color: MeshSurfaceProperty[RGBA], transfer: GreyOrRGB[Transfer],
                                   profiled: Boolean = true, cached: Boolean = true): ParametricPrtImageRender = {
    val t = technique(profiled, cached)
    val p = parameterModifier(t.getDefaultParameters(shape).withColoredBrdf(color))

    t.getRenderer(p, transfer)
  }

  //////////////// main method for some reporting images ;-) ////////////////
  def main(args: Array[String]): Unit = {
    // Must run before the model is read, since scalismo needs initializing before use.
    scalismo.initialize()
    val level = "l7"
    val modelFn = new File(s"/export/faces/model/model2015.1/model/model2015-1_${level}_face12_rms.h5")
    // get throws if the file cannot be read, ending main.
    val model = MoMoIO.read(modelFn).get
    val shOrder: Int = shBands
    // These 1600 projection samples at shOrder are used to project the bright environment map into
    // SH.
    val shSamples = SHProjectionSamples(1600, shOrder)

    val rndMeanTrf = withMeanTransfer(model)
    val rndFull = withExactTransfer(model)
    // The plain renderer without transfer, giving a baseline next to the two PRT renderers.
    val rndDefault = MoMoRenderer(model, RGBA.BlackTransparent)

    // environments
    val lightDirection = Vector(0.5, -0.5, 0.5).normalize

    // no ambient, full diffuse
    val ambient = RGB(0.0)
    val diffuse = RGB(1.0)

    // standard directed
    val directional = DirectionalLight(ambient, diffuse, lightDirection, RGB(1.0), 50)

    // very bright directional
    val illumBrightGray = EnvironmentMaps.brightLightDirected(directional.direction.normalize, exponent = 2.0, shSamples = shSamples)
    // Zeroing coefficient 0 keeps only the directional bands.
    illumBrightGray.update(0, 0.0f) // remove the constant band
    // Each grey coefficient is copied into all three channels, giving an uncolored light.
    val illumBright = SphericalHarmonicsLight(illumBrightGray.toArray.toIndexedSeq.map(el => Vector(el, el, el)))

    // random
    val illumRandomGray = for (_ <- 0 until shOrder*shOrder) yield util.Random.nextFloat()
    val illumRandom = SphericalHarmonicsLight(illumRandomGray.toArray.toIndexedSeq.map(el => Vector(el, el, el)))

    // weak ambient+diffuse
    val illumWeak = SphericalHarmonicsLight.fromAmbientDiffuse(ambient, diffuse, directional.direction)

    // define scene and render parameter template
    val init = RenderParameter.defaultSquare
    // All four parameter sets share the defaultSquare scene and differ only in the environment
    // map.
    val paramBright = init.withEnvironmentMap(illumBright)
    val paramRandom = init.withEnvironmentMap(illumRandom)
    val paramWeak = init.withEnvironmentMap(illumWeak)
    val illumEstim = SphericalHarmonicsLight.ambientWhite
    val paramEstim = init.withEnvironmentMap(illumEstim)

    // Writes three PNGs per call to /tmp. The name suffix keeps the series apart, and each get
    // throws on a failed write.
    def renderSeries(param: RenderParameter, name: String) = {
      // mean transfer
      val meanTrf = rndMeanTrf.renderImage(param)
      PixelImageIO.write(meanTrf, new File(s"/tmp/transfer_mean_$name.png"), BufferedImageConverter.ConverterRGBA).get

      // exact simulated transfer
      val fullSimulated = rndFull.renderImage(param)
      PixelImageIO.write(fullSimulated, new File(s"/tmp/transfer_full_$name.png"), BufferedImageConverter.ConverterRGBA).get

      // standard renderer without transfer
      val image = rndDefault.renderImage(param)
      PixelImageIO.write(image, new File(s"/tmp/transfer_no_default_$name.png"), BufferedImageConverter.ConverterRGBA).get
    }

    // Four lightings times three renderers gives 12 images, with the prefixes naming the lighting.
    def renderSeriesWithObjectr(obj: MoMoInstance, name: String) = {
      renderSeries(paramEstim.withMoMo(obj), "estimated_"+name)
      renderSeries(paramWeak.withMoMo(obj), "weak_"+name)
      renderSeries(paramRandom.withMoMo(obj), "random_"+name)
      renderSeries(paramBright.withMoMo(obj), "bright_"+name)
    }

    // A zero instance of the model, identified by the model file's URI.
    renderSeriesWithObjectr(MoMoInstance.zero(model, modelFn.toURI), "test")

  }

}
