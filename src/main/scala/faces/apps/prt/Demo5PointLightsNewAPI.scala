/*
 * Renders one fixed mesh scene interactively with a cached Lambert technique, lit by a
 * spherical-harmonics environment and two moving point lights. The mesh, parameters and renderer
 * are built once, and render is then called per frame. Each frame rotates the environment light by
 * the secondary mouse drag and places the point lights from wall-clock seconds.
 */
package faces.apps.prt

import breeze.linalg.DenseVector
import faces.apps.prt.mesh.MeshLoader._
import faces.apps.prt.ui.App
import faces.render.prt.rgbSHVectorToScalismoLight
import faces.render.prt.numerics.SH.SHRotation
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.parametricrendering.PrtRenderParameter
import faces.render.prt.parametricrendering.decorators.PersistentCaching
import faces.render.prt.render.PointLight
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.parameters.RenderParameter
import scalismo.geometry.{Point, Vector}
import scalismo.mesh.ConstantProperty

object Demo5PointLightsNewAPI extends App {

  val rootFolder = "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/"
  /**
   * The get throws if loading fails.
   */
  val mshMesh = loadMesh(rootFolder + "test-scene-1.ply").get
  /**
   * Meshes without vertex colors fall back to a constant white.
   */
  val color = mshMesh.getVertexColor getOrElse ConstantProperty(mshMesh.triangulation, RGBA.White)
  /**
   * These are 25 spherical-harmonics coefficients, all zero.
   */
  val light = DenseVector.zeros[Double](25)

  val technique = LambertTechnique.withDecorator(PersistentCaching(_))
  val parameters = technique.getDefaultParameters(mshMesh.triangleMesh)
    .withColoredBrdf(color)
    .withLightBounces(0)
    .withGouraudShading

  val renderer = technique.getRenderer(parameters)

  override def render(defaultRenderParameters: RenderParameter): PixelImage[RGBA] = {

    // Dividing the drag by 100 gives the two rotation angles. The same vector goes to all three
    // channels, so the environment is grey.
    val lightRotated: DenseVector[Double] = SHRotation(Input.mouseDraggedSecondary.y/100, Input.mouseDraggedSecondary.x/100, 0) * light

    val renderParameters = defaultRenderParameters
      .withEnvironmentMap(rgbSHVectorToScalismoLight(lightRotated, lightRotated, lightRotated))

    // Integer division first truncates to milliseconds, so t is in seconds at millisecond
    // resolution.
    val t = System.nanoTime() / 1000 / 1000 / 1000.0

    Vector.fromSpherical(120, math.Pi/2, t)

    // Both lights orbit 120 units from the same centre. The second has azimuth t and the first
    // t/2, so at t = π they sit at π and π/2.
    val prtParameters = PrtRenderParameter.default
      .addPointLight(PointLight(Point(0, 0, -920) + Vector.fromSpherical(120, math.Pi/2, t/2), RGB(1e4, 1e4, 1e4)))
      .addPointLight(PointLight(Point(0, 0, -920) + Vector.fromSpherical(120, math.Pi/2, t/1), RGB(0, 5e3, 1e4)))
      .withoutLightIntensityFix

    renderer.renderImage(renderParameters, prtParameters)
  }

}
