/*
 * Sets up a precomputed radiance transfer demo: it loads a face mesh, configures a universal PRT
 * technique with one constant Cook-Torrance BRDF, precomputes auxiliary data and simulates
 * transfer once at startup. Each frame then renders with an environment light rotated by the
 * secondary mouse drag. Parameters must exist before auxiliary data, both before transfer
 * simulation, and all three before the renderer is built.
 */
package faces.apps.prt

import breeze.linalg._
import faces.apps.prt.mesh.MeshLoader
import faces.apps.prt.tools._
import faces.apps.prt.ui.App
import faces.render.prt._
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.numerics.SH._
import faces.render.prt.parametricrendering._
import faces.render.prt.parametricrendering.decorators._
import faces.render.prt.parametricrendering.techniques._
import faces.render.prt.parametricrendering.techniques.data.UniversalPrtAuxiliaryData
import faces.render.prt.parametricrendering.techniques.parameters.UniversalPrtParameters
import faces.render.prt.transfersimulation._
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.io.PixelImageIO
import scalismo.faces.io.msh.MSHMesh
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.render.PixelShaders.CookTorranceSpecularShader
import scalismo.geometry.Vector3D

object Demo2ArbitraryBRDFsNewAPI extends App {

  val rootFolder = "C:/Users/demo/Data/"
  /**
   * The .get throws if the mesh cannot be loaded, stopping the demo at startup.
   */
  val mshMesh: MSHMesh = MeshLoader.loadMesh(rootFolder + "reference/mean2012_l5.msh.gz").get
  val shOrder = 5
  val samplesCountSqrt = 40
  val numBounces = 0

  /**
   * 40 * 40 gives 1600 sample directions at SH order 5; the same samples are reused to project the
   * lighting.
   */
  val shSamples = SHProjectionSamples(samplesCountSqrt * samplesCountSqrt, shOrder)

  val technique: ProfiledTechnique[UniversalPrtParameters, UniversalPrtAuxiliaryData] = UniversalPrtTechnique.withDecorator(new ProfiledTechnique(_))

  val bsdf = new CookTorranceSpecularShader.CookTorranceBRDF(0.4, 0.75, Vector3D.unitZ)

  /**
   * The technique uses 3 SH bands, fewer than the order of the projection samples.
   */
  val parameters: UniversalPrtParameters = technique.getDefaultParameters(mshMesh.triangleMesh)
    .withShBands(3)
    .withArbitraryTangentSpace()
    .withConstantBsdf(monoToGreyOrRGB(bsdf))
    .shadeInSurfaceSpace
    .noInterreflections()

  val data: UniversalPrtAuxiliaryData = technique.precomputeAuxiliaryData(parameters)

  // --------------------------------------------
  // here the actual simulation starts

  val transfer: GreyOrRGB[Transfer] = technique.simulateTransfer(parameters, data)

  // simulation ends here
  // ------------------------------------------

  val renderer = technique.getRenderer(parameters, transfer, data)

  /**
   * Object vals initialize in order, so light must stay below rootFolder and shSamples, which
   * getLightEnvironment reads.
   */
  val light = getLightEnvironment
  override def render(defaultRenderParameters: RenderParameter): PixelImage[RGBA] = {
    // A drag of 100 pixels gives a rotation argument of 1.
    val lightRotation = SHRotation(Input.mouseDraggedSecondary.y / 100, Input.mouseDraggedSecondary.x / 100, 0)
    // Each frame rotates the original light, so rotations do not accumulate across frames.
    val lightRotated = tupleToGreyOrRGB(light).mapRGB(lightRotation * _)

    val renderParameters = defaultRenderParameters.withEnvironmentMap(lightRotated)
    val prtParameters = PrtRenderParameter.default.withoutLightIntensityFix
    renderer.renderImage(renderParameters, prtParameters)
  }

  def getLightEnvironment = {
    val environment = new CylindricalEnvironmentMap(
      PixelImageIO.read[RGB](rootFolder + "env01.jpg")(BufferedImageConverter.ConverterRGB).get)

    val brightLightDirection = new Vector3D(0, 0, 1)
    // The lobe max(cos, 0)^5 around +z is zero on the back hemisphere; it is normalized and
    // sinc-windowed before use.
    val brightLight = project(v => math.pow(math.max(v.dot(brightLightDirection), 0), 5), shSamples).normalized.windowed(sincWindow)

    // The same lobe is added to every color channel of the projected environment.
    projectRGB(environment, shSamples).mapRGB(_ + brightLight)
  }
}
