/*
 * Loads a face mesh and builds a PRT technique wrapped in caching and profiling decorators. At
 * startup it precomputes auxiliary data, simulates transfer and builds a renderer, in that order,
 * since each step takes the previous results. Each render call rotates a fixed spherical-harmonics
 * light by the secondary-button drag and passes it to that renderer.
 */
package faces.apps.prt

import scalismo.faces.color.RGB
import scalismo.faces.image.BufferedImageConverter
import scalismo.faces.io.PixelImageIO
import scalismo.faces.parameters._
import scalismo.faces.render._
import scalismo.geometry._

import faces.apps.prt.tools._
import faces.apps.prt.ui._
import faces.apps.prt.mesh._

import faces.render.prt._

import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.numerics.SH._
import faces.render.prt.parametricrendering.PrtRenderParameter

import faces.render.prt.parametricrendering.decorators.{PersistentCaching, ProfiledTechnique}
import faces.render.prt.parametricrendering.techniques.UniversalPrtTechnique
import faces.render.prt.parametricrendering.techniques.parameters.UniversalPrtParameters

/**
  * Shows PRT rendering with the decorator API: the technique caches its precomputed data on disk
  * and reports its timings.
  */
object Demo3CachingNewAPI extends App {
  val rootFolder = "C:/Users/demo/Data/"
  /**
   * The `.get` throws if the mesh cannot be loaded, so startup stops here.
   */
  val mesh = MeshLoader.loadMesh(rootFolder + "reference/mean2012_l5.msh.gz").get.triangleMesh

  /**
   * The caching options follow the PersistentCaching decorator directly, before ProfiledTechnique
   * wraps the result.
   */
  val technique = UniversalPrtTechnique
      .withDecorator(PersistentCaching.apply)
      .withCachingPath("./prtcache/")
      .enableLoggingToConsole
      .cacheAuxiliaryData(PersistentCaching.universalPrtAuxiliaryDataIO)
      .withDecorator(ProfiledTechnique.apply)

  val bsdf = {
    val fresnel = 0.4
    val specularity = 0.75
    new PixelShaders.CookTorranceSpecularShader.CookTorranceBRDF(fresnel, specularity, Vector3D.unitZ)
  }

  val parameters: UniversalPrtParameters =
    // These parameters feed all three precompute steps below.
    technique.getDefaultParameters(mesh).withShBands(5)
      .withArbitraryTangentSpace()
      .withConstantBsdf(bsdf)
      .shadeInSurfaceSpace
      .noInterreflections()

  val data = technique.precomputeAuxiliaryData(parameters)

  val transfer = technique.simulateTransfer(parameters, data)

  val renderer = technique.getRenderer(parameters, transfer, data)

  val light = getLightEnvironment

  /**
   * The drag is divided by 100, so a drag of 150 in x gives 1.5 as the second rotation argument.
   */
  override def render(defaultRenderParameters: RenderParameter) = {
    // dragging with the secondary mouse button rotates the light environment
    val lightRotation = SHRotation(
      Input.mouseDraggedSecondary.y/100,
      Input.mouseDraggedSecondary.x/100,
      0
    )

    // The same rotation is applied to each colour channel's coefficient vector.
    val lightRotated = light.mapRGB(lightRotation * _)

    val renderParameters = defaultRenderParameters.withEnvironmentMap(rgbSHVectorToScalismoLight(lightRotated))
    val prtParameters = PrtRenderParameter.default.withoutLightIntensityFix

    renderer.renderImage(renderParameters, prtParameters)
  }

  def getLightEnvironment = {
    val shOrder = 3
    val samplesCountSqrt = 40 //for projection of the environment (incoming light)
    // 40 × 40 gives 1600 projection samples at order 3.
    val shSamples = SHProjectionSamples(samplesCountSqrt * samplesCountSqrt, shOrder)

    val environment = CylindricalEnvironmentMap(
      PixelImageIO.read[RGB](rootFolder + "env01.jpg")(BufferedImageConverter.ConverterRGB).get
    )

    val brightLightDirection = Vector3D(0, 0, 1)

    // sharp lobe around brightLightDirection, added on top of the environment
    val brightLight = project(
      (v: Vector3D) => math.pow(math.max(v dot brightLightDirection, 0), 5)
    )(shSamples)
      .normalized
      .windowed(sincWindow)

    // The same lobe is added to every channel.
    projectRGB(environment, shSamples).mapRGB(_ + brightLight)
  }
}
