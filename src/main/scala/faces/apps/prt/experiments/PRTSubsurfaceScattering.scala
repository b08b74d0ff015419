/*
 * Builds an interactive subsurface-scattering viewer. At startup it loads a color-tagged mesh and
 * an environment map, gives each vertex one of two tabulated SH BSDFs, and simulates multi-bounce
 * transfer separately for red, green and blue. Each frame, render turns mouse state into an object
 * pose and a light rotation, picks the transfer for the bounce held in index, and shades the mesh
 * into a z-buffer after drawing a light thumbnail. keyPressed changes the drag state and index
 * between frames. The vals are built in order during object initialization, and later ones read
 * earlier ones, so their order matters.
 */
package faces.apps.prt.experiments

import java.awt.event.KeyEvent
import java.io.File
import javax.swing.JFrame

import breeze.linalg.{DenseVector, InjectNumericOps}
import faces.apps.prt.diagnostics.Stopwatch
import faces.apps.prt.mesh.MeshLoader
import faces.apps.prt.ui.InteractiveApp
import faces.apps.prt.utils.ViewDirections
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.geometry.octree.RaycastOctree
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH._
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import faces.render.prt.render.shaders.{Gouraud, UniversalSurfaceSpaceShader}
import faces.render.prt.render.utils.CubeProjectionRenderer
import faces.render.prt.transfersimulation.{OcclusionInformation, ObjectToSurfaceSpaceTransfer, UniversalPrtSimulator}
import faces.render.prt.utils.{Interpolators, TangentSpace}
import faces.render.prt._
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.io.PixelImageIO
import scalismo.faces.parameters.{Pose, RenderParameter}
import scalismo.faces.render._
import scalismo.geometry._
import scalismo.mesh.SurfacePointProperty

/**
 * Interactive PRT SSS renderer.
 *
 * Features
 * 1) Separate tranfer functions for outer and inner parts of the mesh
 * 2) Multi-bounce subsurface scattering
 * 3) Show n-th order scattering
 *
 * Controls:
 * * L/R arrow keys rotate the object by a quarter turn
 * * U/D arrow keys switch the shown bounce of the light
 *   The rotated light is shown as a thumbnail in the lower right corner
 */
object PRTSubsurfaceScattering extends JFrame with InteractiveApp {

  val rootFolder = "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/"

  // Loading a low-res tri-mesh
  val meshFileName = rootFolder + "sss-meanl5.ply"
  val meshFile = new File(meshFileName)

  val raycastDataFile = new File(meshFileName + ".raycastdata")

  // Loading an environment map
  val environmentMapFile = new File(rootFolder + "env01.jpg")

  // Transfer data files
  val transferFileR = new File(meshFileName+"-r.transfer")
  val transferFileG = new File(meshFileName+"-g.transfer")
  val transferFileB = new File(meshFileName+"-b.transfer")

  /**
   * The .get throws if loading fails, which aborts initialization of the whole object.
   */
  val mshMesh = MeshLoader.loadMesh(meshFile).get
  val mesh = mshMesh.triangleMesh

  /**
   * The same tangent space converts the simulated transfer into surface space and is handed to the
   * shader; both must use this one instance.
   */
  val tangentSpace = Stopwatch(Some("Computing Tangents")) {
    TangentSpace.arbitrary(mesh)
  }

  // Simulate the raycast data
  var raycastData = Stopwatch(Some("Raycast Data")) {
    // Computed once with parameter 16 and shared by all three simulators.
    OcclusionInformation.forMesh(mesh, 16)
  }

  val environment = new CylindricalEnvironmentMap[RGB](PixelImageIO.read[RGB](environmentMapFile).get)

  // BSDFs for outer and inner parts of the mesh
  val outerBsdf: BRDF[Double] = new BRDF[Double] {
    override def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double = {
      // Uses only the light direction's z component, never the view direction, and takes its
      // absolute value so lights on either side of the surface give the same value.
      math.abs(lightDirection.z) / 2 / math.Pi.toFloat
    }
  }
  val innerBsdf = TestLambertBRDF

  /**
   * The 5 matches the shBands used by the simulators and the light projections.
   */
  val tOuterBsdf: SHBrdf with SHBrdf.CosineTerm = Stopwatch(Some("Tabulating Outer BSDF")) {
    TabulatedSHBrdf.withCosineTerm(outerBsdf, 128, 5)
  }
  val tInnerBsdf: SHBrdf with SHBrdf.CosineTerm = Stopwatch(Some("Tabulating Inner BSDF")) {
    TabulatedSHBrdf.withCosineTerm(innerBsdf, 20, 5)
  }

  implicit val brdfInterpolator = new Interpolators.ConstantInterpolator[SHBrdf with SHBrdf.CosineTerm]

  // Depending on the color-tag of each point, select either the inner or the outer BRDF
  def bsdfSelector(outer: Double, inner: Double)(c: RGBA) =
    // Red strictly above blue selects the outer BSDF and a tie selects the inner one. For example,
    // color (0.8, 0.2, 0.2) gives outer and (0.5, 0.5, 0.5) gives inner.
    if (c.r > c.b) {
      tOuterBsdf.map(_ * outer)  // Outer
    } else {
      tInnerBsdf.map(_ * inner)  // Inner
    }

  /**
   * Each channel scales the BSDFs by its own factors. Red is unscaled, green uses 0.87 outer and
   * 0.4 inner, and blue uses 0.76 and 0.2, so each bounce through inner points keeps less green
   * and blue than red.
   */
  val bsdfPointPropertyR = new SurfacePointProperty[SHBrdf with SHBrdf.CosineTerm](mesh.triangulation, mshMesh.color.map(bsdfSelector(1.0, 1.0)))
  val bsdfPointPropertyG = new SurfacePointProperty[SHBrdf with SHBrdf.CosineTerm](mesh.triangulation, mshMesh.color.map(bsdfSelector(0.87f, 0.4f)))
  val bsdfPointPropertyB = new SurfacePointProperty[SHBrdf with SHBrdf.CosineTerm](mesh.triangulation, mshMesh.color.map(bsdfSelector(0.76f, 0.2f)))

  // Simulating the transfer data
  val numBounces = 4

  /**
   * The three simulators differ only in their BSDF point property.
   */
  val simulatorR = new UniversalPrtSimulator(mesh, raycastData, bounces = numBounces, shBands = 5, bsdfPointPropertyR, tangentSpace)
  val simulatorG = new UniversalPrtSimulator(mesh, raycastData, bounces = numBounces, shBands = 5, bsdfPointPropertyG, tangentSpace)
  val simulatorB = new UniversalPrtSimulator(mesh, raycastData, bounces = numBounces, shBands = 5, bsdfPointPropertyB, tangentSpace)

  val transferDataR = Stopwatch(Some("Simulate R")) {
    // render selects one element of this result by index.
    simulatorR.simulateAll().map(ObjectToSurfaceSpaceTransfer.forTangentSpace(_, tangentSpace))
  }
  val transferDataG = Stopwatch(Some("Simulate G")) {
    simulatorG.simulateAll().map(ObjectToSurfaceSpaceTransfer.forTangentSpace(_, tangentSpace))
  }
  val transferDataB = Stopwatch(Some("Simulate B")) {
    simulatorB.simulateAll().map(ObjectToSurfaceSpaceTransfer.forTangentSpace(_, tangentSpace))
  }

  /**
   * This fixed light from +z, scaled by 3, is added to the environment light of every channel.
   */
  val bright = 3.0 * SH.project(Vector3D(0, 0, 1), 5).windowed(SH.sincWindow)

  /**
   * One sample set of 400 samples in 5 bands is shared by all three projections.
   */
  val lightSamples = SH.SHProjectionSamples(400, 5)

  val lightR = bright + SH.project(environment.map(_.r), lightSamples)
  val lightG = bright + SH.project(environment.map(_.g), lightSamples)
  val lightB = bright + SH.project(environment.map(_.b), lightSamples)

  val octree = RaycastOctree(mesh, 6)

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    // Drag values are divided by 100 to get radians. A quarter turn from keyPressed adds π/2·100,
    // so dragged1 changes by exactly π/2. dragged2 rotates the light and dragged1 rotates the
    // object.
    val rot = dragged2 / 100f
    val rot2 = dragged1 / 100f
    // Each wheel step scales by 1.1 to the power of minus one. A wheel value of 2 gives about
    // 0.826.
    val scale = math.pow(1.1, -mouseWheel * 1).toFloat

    // Using scalismo-faces render paramters
    val param = RenderParameter.default.copy(
      pose = Pose(scale, -Vector3D.unitZ * 1000, 0, rot2.x, rot2.y)
    ).fitToImageSize(w, h)

    // Rotates the light by the inverse of the object's pose, so the lighting stays put while the
    // object turns.
    val envRotation = SH.SHRotation(param.pose.transform.inverted)

    val shRotation = SH.SHRotation(rot.y, rot.x, 0)
    // The light is rotated by the drag, then windowed to damp SH ringing. The unrotated-by-pose
    // result also feeds the thumbnail.
    val lR = (shRotation * lightR).windowed(SH.sincWindow)
    val lG = (shRotation * lightG).windowed(SH.sincWindow)
    val lB = (shRotation * lightB).windowed(SH.sincWindow)

    // The index is kept within 0 to numBounces by keyPressed.
    val transferR = transferDataR(index)
    val transferG = transferDataG(index)
    val transferB = transferDataB(index)

    val pixelShader =
      Gouraud.GouraudExtension[RGBA](
        UniversalSurfaceSpaceShader(
          (transferR, transferG, transferB),
          (envRotation * lR, envRotation * lG, envRotation * lB),
          (bsdfPointPropertyR, bsdfPointPropertyG, bsdfPointPropertyB),
          ViewDirections.objectSpaceView(mesh, param.modelViewTransform),
          tangentSpace
        )
      )(RGBA.RGBAInterpolator).asGouraud(mesh.triangulation)

    val zBuffer = new ZBuffer[RGBA](w, h, RGBA.BlackTransparent)

    drawCubemaps(zBuffer, param, lR, lG, lB)

    Stopwatch(Some("Render")) {
      TriangleRenderer.renderMesh(mesh, param.pointShader, pixelShader, zBuffer)
    }

    zBuffer.toImage
  }

  def drawCubemaps(buffer: ZBuffer[RGBA], renderParameter: RenderParameter, lR: DenseVector[Double], lG: DenseVector[Double], lB: DenseVector[Double]): Unit = {
    CubeProjectionRenderer.inLowerRight(buffer).render((lR, lG, lB))
  }

  var index = 0 // shown bounce

  override def keyPressed(e: KeyEvent): Unit = {
     e.getKeyCode match {
       case KeyEvent.VK_LEFT => dragged1 -= Vector2D(math.Pi.toFloat / 2 * 100, 0)
       case KeyEvent.VK_RIGHT => dragged1 += Vector2D(math.Pi.toFloat / 2 * 100, 0)
       case KeyEvent.VK_UP => index += 1
       case KeyEvent.VK_DOWN => index -= 1
       case _ =>
     }

    // Clamp the shown bounce to the valid range
    index = math.max(0, math.min(index, numBounces))
  }

}
