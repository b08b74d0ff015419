package faces.apps.prt

import faces.apps.prt.mesh.MeshLoader
import faces.apps.prt.ui.App
import faces.apps.prt.{tools => MathPlus}
import faces.render.prt._
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH._
import faces.render.prt.parametricrendering.{PrtRenderParameter, decorators}
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.parametricrendering.techniques.parameters.LambertParameters
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.io.PixelImageIO
import scalismo.faces.parameters._
import scalismo.geometry.Vector3D
import scalismo.mesh.ConstantProperty

object Demo1SymmetricBRDFsNewAPI extends App {

  val rootFolder = "C:/Users/demo/Data/"

  // load data
  val mshMesh = MeshLoader.loadMesh(rootFolder + "test-scene-1.ply").get
  /**
   * A mesh without vertex colours is rendered with a constant white albedo.
   */
  val color = mshMesh.getVertexColor.getOrElse(new ConstantProperty(mshMesh.triangulation, RGBA.White))
  val light = getLightEnvironment

  // create a PRT technique with parameters
  // you can also decorate the technique for profiling
  val technique: decorators.ProfiledTechnique[LambertParameters, Unit] = LambertTechnique.withDecorator(decorators.ProfiledTechnique(_))
  val parameters = technique.getDefaultParameters(mshMesh.triangleMesh)
    .withColoredBrdf(color)
    .withLightBounces(2)
    .withGouraudShading
  /**
   * The renderer is built once here and reused by every render call.
   */
  val renderer = technique.getRenderer(parameters)

  override def render(defaultRenderParameters: RenderParameter): PixelImage[RGBA] = {

    // set rotation of environment from mouse
    val lightRotation: SHRotation = SHRotation(Input.mouseDraggedSecondary.y/100, Input.mouseDraggedSecondary.x/100, 0.0)
    // The same rotation is applied to each colour channel's coefficients.
    val lightRotated = light.mapRGB(lightRotation * _)

    // update RenderParameters with current environment light and create PrtParameters
    // we don't want auto intensity fix but keep the light
    val renderParameters = defaultRenderParameters.withEnvironmentMap(lightRotated)
    val prtParameters = PrtRenderParameter.default.withoutLightIntensityFix

    // render with PRT
    renderer.renderImage(renderParameters, prtParameters)
  }

  /**
    * Environment light is loaded, projected to SH and a bright directional light is added.
    * You can try different environment maps and see how light changes.
    */
  def getLightEnvironment = {
    // load environment map and project to spherical harmonics with some samples
    val shOrder = 5
    val samplesCountSqrt = 40

    // 40 * 40 gives 1600 projection samples for order 5.
    val shSamples = SH.SHProjectionSamples(samplesCountSqrt * samplesCountSqrt, shOrder)
    val environmentTexture = PixelImageIO.read[RGB](rootFolder + "env01.jpg").get
    val environment = CylindricalEnvironmentMap(environmentTexture)
    val (r,g,b) =  MathPlus.projectRGB(environment, shSamples)

    // add directional light
    val brightLightDirection = Vector3D(0, 0, 1)
    // The lobe is clamped at zero so directions facing away from +z add nothing, and the fifth
    // power narrows it around +z. The same coefficients go into all three channels, so the added
    // light is white.
    val brightLight = SH.project(v => math.pow(math.max(v.dot(brightLightDirection), 0), 5), shSamples).normalized
      .windowed(SH.sincWindow)
    (r + brightLight,g + brightLight,b + brightLight)
  }

}
