/*
 * Interactive demo that precomputes radiance transfer for one mesh with a tabulated Cook-Torrance
 * BRDF and then relights it live with a rotatable spherical-harmonics environment. Object
 * initialization runs in dependency order: load the mesh, build tangent frames, tabulate the BRDF,
 * cast occlusion rays, simulate transfer, convert it to surface space, then build the light. Each
 * render call rotates that light by the mouse drag, moves it into object space, shades through a
 * Gouraud wrapper and overlays views of the world-space light.
 */
package faces.apps.prt

import faces.apps.prt.diagnostics.Stopwatch
import faces.apps.prt.mesh.MeshLoader
import faces.apps.prt.tools.projectRGB
import faces.apps.prt.utils.ViewDirections
import faces.render.prt.{monoToGreyOrRGB, tupleToGreyOrRGB}
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH.{SHProjectionSamples, SHRotation, denseVectorToSHVector}
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import faces.render.prt.render.shaders.{UniversalSurfaceSpaceShader, Gouraud}
import faces.render.prt.render.utils.{SkyboxRenderer, CubeProjectionRenderer}
import faces.render.prt.transfersimulation.{OcclusionInformation, UniversalPrtSimulator, ObjectToSurfaceSpaceTransfer}
import faces.render.prt.utils.TangentSpace
import javax.swing.JFrame
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.io.PixelImageIO
import scalismo.faces.render.{PixelShaders, TriangleRenderer, ZBuffer}
import scalismo.geometry.Vector3D
import scalismo.mesh.ConstantProperty

object Demo2ArbitraryBRDFs extends JFrame with ui.InteractiveApp {
  val rootFolder = "C:/Users/demo-user/Dropbox/Studium/Bachelorarbeit/Data/"

  val mshMesh = MeshLoader.loadMesh(rootFolder + "reference/mean2012_l5.msh.gz").get
  val mesh = mshMesh.triangleMesh

  val shOrder = 5
  val samplesCountSqrt = 40
  val numBounces = 0

  /**
   * 40 × 40 gives 1600 sample directions, shared by both projections in getLightEnvironment.
   */
  val shSamples = SHProjectionSamples(samplesCountSqrt * samplesCountSqrt, shOrder)

  val tangentSpace = Stopwatch(Some("Computing Tangents")) {
    TangentSpace.arbitrary(mesh)
  }

  val bsdf = new PixelShaders.CookTorranceSpecularShader.CookTorranceBRDF(0.4, 0.75, Vector3D.unitZ)
  val tabulatedBsdf = Stopwatch(Some("Tabulating BRDF")) {
    // The cosine term is folded in at resolution 64, and the result serves both the simulator and
    // the shader through bsdfProperty.
    TabulatedSHBrdf.withCosineTerm(bsdf, 64, shOrder)
  }
  /**
   * Every triangle gets the same tabulated BRDF.
   */
  val bsdfProperty = ConstantProperty[SHBrdf with SHBrdf.CosineTerm](mesh.triangulation, tabulatedBsdf)

  val raycastData = Stopwatch(Some("Raycast Data")) {
    OcclusionInformation.forMesh(mesh, 400)
  }

  val transfer = new UniversalPrtSimulator(
    mesh,
    raycastData,
    numBounces,
    shOrder,
    bsdfProperty,
    tangentSpace
  ).simulate()

  /**
   * Transfer is re-expressed in the per-vertex tangent frames the shader works in, so it must use
   * the same tangentSpace as the simulation.
   */
  val surfaceSpaceTransfer = ObjectToSurfaceSpaceTransfer.forTangentSpace(transfer, tangentSpace)

  val light = getLightEnvironment

  override def render(w: Int, h: Int) = {
    val renderParameters = defaultParams

    // the light is rotated by dragging the mouse
    val lightRotation = SHRotation(dragged2.y / 100.0, dragged2.x / 100.0, 0)
    // The drag rotation is applied first and the inverse pose second; 157 px of horizontal drag
    // gives about 1.57 rad.
    val world2Object = SHRotation(renderParameters.pose.transform.inverted)

    val lightWorld = light.mapRGB(lightRotation * _)
    val lightObj = lightWorld.mapRGB(world2Object * _)

    val pixelShader = Gouraud.GouraudExtension(
      UniversalSurfaceSpaceShader(
        surfaceSpaceTransfer,
        lightObj,
        bsdfProperty,
        ViewDirections.objectSpaceView(mesh, renderParameters),
        tangentSpace
      )
    ).asGouraud(mesh.triangulation)

    val buffer = ZBuffer(w, h, RGBA.BlackTransparent)

    Stopwatch(Some("Render")) {
      TriangleRenderer.renderMesh(
        mesh,
        renderParameters.pointShader,
        pixelShader,
        buffer
      )
    }

    // Both overlays take lightWorld, so they follow the drag but not the model pose, and they draw
    // after the mesh.
    CubeProjectionRenderer.inLowerRight(buffer).render(lightWorld)
    SkyboxRenderer.render(buffer, lightWorld, renderParameters)

    buffer.toImage
  }

  def getLightEnvironment = {
    val environment = new CylindricalEnvironmentMap(PixelImageIO.read[RGB](rootFolder + "env01.jpg").get)

    val brightLightDirection = Vector3D(0, 0, 1)
    // A cosine-to-the-fifth lobe around +z; a direction 60° off scores 0.5^5 ≈ 0.031 before
    // normalizing, and the sinc window damps ringing.
    val brightLight = SH.project((v: Vector3D) => Math.pow(Math.max(v.dot(brightLightDirection), 0.0), 5.0), shSamples).normalized.windowed(SH.sincWindow)

    // The same bright lobe is added to each colour channel.
    projectRGB(environment, shSamples).mapRGB(_ + brightLight)
  }
}
