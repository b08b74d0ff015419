/*
 * Interactive demo that shades a mesh with precomputed radiance transfer under spherical-harmonic
 * lighting taken from an environment image. At startup it loads the mesh, computes tangents,
 * tabulates a Cook-Torrance BRDF and obtains the transfer data, reading each expensive result from
 * a cache file or generating and storing it. Each render call rotates the lighting by the mouse
 * drag, moves it into object space, shades the mesh per vertex and draws light previews over it.
 * The vals must stay in this order because later ones use earlier ones.
 */
package faces.apps.prt

import javax.swing.JFrame

import breeze.linalg.DenseVector
import faces.apps.prt.diagnostics.Stopwatch
import faces.apps.prt.mesh.MeshLoader
import faces.apps.prt.utils.ViewDirections
import faces.render.prt.environment.CylindricalEnvironmentMap
import scalismo.faces.color.{RGB, RGBA}
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH.denseVectorToSHVector
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import faces.render.prt.render.shaders.{UniversalSurfaceSpaceShader, Gouraud}
import faces.render.prt.render.utils.{CubeProjectionRenderer, SkyboxRenderer}
import faces.render.prt.transfersimulation._
import faces.render.prt.utils.TangentSpace
import scalismo.faces.image.PixelImage
import scalismo.faces.io.PixelImageIO
import scalismo.faces.render._
import faces.render.prt._
import scalismo.faces.render.PixelShaders.CookTorranceSpecularShader
import scalismo.mesh._
import faces.render.prt.io._
import scalismo.geometry.Vector3D

object Demo3Caching extends JFrame with ui.InteractiveApp {

  val rootFolder = "C:/Users/demouser/Dropbox/Studium/Bachelorarbeit/Data/"

  /**
   * Throws if loading fails.
   */
  val mesh = MeshLoader.loadMesh(rootFolder + "reference/mean2012_l5.msh.gz").get.triangleMesh

  /**
   * Used both for BRDF tabulation and as the simulation's band count, while the cache calls take
   * only a path, so files written with other values would still be loaded.
   */
  val shOrder = 3
  val samplesCountSqrt = 40
  /**
   * Squared for the sample count: 40 gives 1600 SH projection samples.
   */
  val numBounces = 2
  val tangentSpace = Stopwatch(Some("Computing Tangents")) {
    TangentSpace.arbitrary(mesh)
  }

  val bsdf = new CookTorranceSpecularShader.CookTorranceBRDF(0.4, 0.75, Vector3D.unitZ)
  val tabulatedBsdf = PersistentCaching.loadOrGenerateAndStore(rootFolder + "demo3/cook-torrance-04-075.bsdf") {
    TabulatedSHBrdf.withCosineTerm(bsdf, 64, shOrder)
  }
  val bsdfProperty = new ConstantProperty[SHBrdf with SHBrdf.CosineTerm](mesh.triangulation, tabulatedBsdf)

  // loaded from disk if cached, otherwise simulated and stored
  val transfer: Transfer = PersistentCaching.loadOrGenerateAndStore(rootFolder + "demo3/transfer-data.transfer") {
    println("Generating transfer data...")
    // Nested inside the transfer generator, so occlusion rays are cast only when the transfer
    // cache misses.
    val raycastData = PersistentCaching.loadOrGenerateAndStore(rootFolder + "demo3/raycast-data.raycast") {
      OcclusionInformation.forMesh(mesh, 100)
    }

    new UniversalPrtSimulator(
      mesh = mesh,
      occlusion = raycastData,
      bounces = numBounces,
      shBands = shOrder,
      bsdf = bsdfProperty,
      tangentSpace = tangentSpace
    ).simulate()
  }

  val surfaceSpaceTransfer = ObjectToSurfaceSpaceTransfer.forTangentSpace(transfer, tangentSpace)

  val light = getLightEnvironment

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    val renderParameters = defaultParams

    // Drag distance becomes rotation angles at 100 pixels per radian, so a drag of 314 pixels
    // turns the light about 3.14 radians.
    val lightWorld = light.mapRGB {
      x => SH.SHRotation(dragged2.y / 100.0, dragged2.x / 100.0, 0) * x
    }

    // The inverse pose moves world lighting into the object space the transfer data lives in.
    val lightObj = lightWorld.mapRGB {
      x => SH.SHRotation(renderParameters.pose.transform.inverted) * x
    }

    val pixelShader = Gouraud.GouraudExtension(
      UniversalSurfaceSpaceShader(
        surfaceSpaceTransfer, lightObj, bsdfProperty,
        ViewDirections.objectSpaceView(mesh, renderParameters), tangentSpace
      )
    ).asGouraud(mesh.triangulation)

    val buffer = new ZBuffer[RGBA](w, h, RGBA.BlackTransparent)
    TriangleRenderer.renderMesh(mesh, renderParameters.pointShader, pixelShader, buffer)
    // The previews are drawn after the mesh so they sit on top of it.
    CubeProjectionRenderer.inLowerRight(buffer).render(lightWorld)
    SkyboxRenderer.render(buffer, lightWorld, renderParameters)
    buffer.toImage
  }

  def getLightEnvironment: Tuple3[DenseVector[Double]] = {
    val environment: CylindricalEnvironmentMap[RGB] = new CylindricalEnvironmentMap(PixelImageIO.read[RGB](rootFolder+"env01.jpg").get)

    val shSamples = SH.SHProjectionSamples(samplesCountSqrt * samplesCountSqrt, shOrder)

    val brightLightDirection = Vector3D(0, 0, 1)
    // A lobe of the clamped cosine to the fifth power around +z, sinc-windowed to damp ringing and
    // added equally to each color channel.
    val brightLight = SH.project(
      (v:Vector3D) => math.pow(math.max(v dot brightLightDirection, 0), 5),
      shSamples).normalized.windowed(SH.sincWindow)

    val environmentRGB = tools.projectRGB(environment, shSamples)

    environmentRGB.mapRGB{ _ + brightLight }
  }

}
