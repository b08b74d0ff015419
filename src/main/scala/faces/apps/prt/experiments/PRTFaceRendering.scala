/*
 * Interactive viewer that lights a face scan with precomputed radiance transfer under an
 * environment map, with one transfer simulation for each colour channel. At start-up it loads
 * three environment maps and a textured mesh, computes tangents and occlusion data, tabulates a
 * BRDF in spherical harmonics, and simulates transfer for red, green and blue. Each call to render
 * projects the selected environment onto SH lighting, rotates it by mouse drag, and shades the
 * mesh from the precomputed transfer. Key presses change the shared index fields that render
 * reads.
 */
package faces.apps.prt.experiments

import java.awt.event.KeyEvent
import java.io.File
import javax.swing.JFrame

import breeze.linalg.InjectNumericOps
import scalismo.faces.color.{ColorBlender, RGB, RGBA}
import scalismo.faces.io.PixelImageIO
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.render.PixelShaders.BlinnPhongSpecularShader.BlinnPhongBRDF
import scalismo.faces.render._
import scalismo.faces.parameters._
import scalismo.geometry.{Vector, Vector3D, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId}
import faces.render.prt.tupleToGreyOrRGB
import faces.apps.prt.ui._
import faces.apps.prt.utils._
import faces.apps.prt.diagnostics._
import faces.render.prt.environment._
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH.{SHProjectionSamples, SHRotation, SHVector}
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import faces.render.prt.render.shaders.UniversalShader
import faces.render.prt.render.utils.{CubeProjectionRenderer, SkyboxRenderer}
import faces.render.prt.transfersimulation._
import faces.render.prt.utils.TangentSpace

object PRTFaceRendering extends JFrame with InteractiveApp {
  /**
   * Up/down step the bounce index and left/right pick the environment; both are clamped after
   * every key, so repeated presses stop at the ends.
   */
  override def keyPressed(e: KeyEvent) {
    e.getKeyCode match {
      case KeyEvent.VK_UP =>
        index += 1
      case KeyEvent.VK_DOWN =>
        index -= 1
      case KeyEvent.VK_LEFT =>
        index2 -= 1
      case KeyEvent.VK_RIGHT =>
        index2 += 1
      case _ =>
    }
    // With numBounces = 0 the bounce index stays in -1..1; render treats -1 like 0.
    index = scala.math.max(-1, scala.math.min(index, numBounces + 1))
    index2 = index2.min(2).max(0)
  }

  val rootFolder = "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/"
  val environmentMapFile = new File(rootFolder + "env01.jpg")
  val environmentMapFile2 = new File(rootFolder + "env02.jpg")
  val environmentMapFile3 = new File(rootFolder + "/environments/env3.jpg")
  val environment = new CylindricalEnvironmentMap(
    PixelImageIO
      .read[RGB](environmentMapFile)
      .get)
  val environment2 = new CylindricalEnvironmentMap(
    PixelImageIO
      .read[RGB](environmentMapFile2)
      .get)
  val environment3 = new CylindricalEnvironmentMap(
    PixelImageIO
      .read[RGB](environmentMapFile3)
      .get)

  val meshFileName = rootFolder + "reference/scans/00323_20080125_03764_neutral.msh.gz"
  val meshFile = new File(meshFileName)
  val raycastDataFile = new File(meshFileName + ".raycastdata")

  /**
   * Loads the mesh eagerly; the .get throws at start-up if the file is missing or unreadable.
   */
  val mshMesh = MSHMeshIO.read(meshFile).get
  val shape = mshMesh.triangleMesh
  val color = mshMesh
    .getSingleTextureColor(ColorBlender.point2DBlender, ColorBlender.fromColorSpace[RGBA])
    .get
  val triangulation = shape.triangulation

  val numBounces = 0

  val tangentSpace = Stopwatch(Some("Computing Tangents")) {
    TangentSpace.arbitrary(shape)
  }

  /**
   * Occlusion information is computed once at start-up and shared by all three simulators.
   */
  var raycastData: OcclusionInformation =
    Stopwatch(Some("Raycast Data")) { OcclusionInformation.forMesh(shape, 100) }

  val brdf = new BRDF[Double] {
    val blinnPhongBRDF = new BlinnPhongBRDF(40.0, Vector3D.unitZ)
    override def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double = {
        // Negating this value gives the dot product of the light with the view direction reflected
        // about the z axis. Example: light = view = (0,0,1) gives dotLR = -1, so the specular lobe
        // adds 0.5·1^32 = 0.5.
        val dotLR = lightDirection.x * viewDirection.x + lightDirection.y * viewDirection.y - lightDirection.z * viewDirection.z
        // A diffuse Lambert term plus a sharp lobe with exponent 32 and weight 0.5, clamped at
        // zero so no light is subtracted.
        TestLambertBRDF.apply(lightDirection, viewDirection) + scala.math.pow((-dotLR).max(0.0), 32.0) * 0.5
      }
  }

  /**
   * Tabulates the combined BRDF at 128 samples per axis into 5 SH bands, with the cosine term
   * folded in.
   */
  val tabulatedBRDF = Stopwatch(Some("Tabulating BRDF"))(
    TabulatedSHBrdf.withCosineTerm(brdf, resolutionPerAxis = 128, shBands = 5))

  val tabulatedBRDF2 = Stopwatch(Some("Tabulating BRDF"))(
    TabulatedSHBrdf.withCosineTerm(TestLambertBRDF, resolutionPerAxis = 128, shBands = 5))

  /**
   * Given a channel selector, builds a surface property that scales the shared tabulated BRDF by
   * that channel of the texture colour. The texture is looked up again on every query.
   */
  val brdfPropertyBase = (f: (RGBA => Double)) => new MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm] {
    override def triangulation = shape.triangulation
    override def onSurface(triangleId: TriangleId,
                           bcc: BarycentricCoordinates) = tabulatedBRDF.map(x => x * f(color(triangleId, bcc)))
  }

  /**
   * Same as brdfPropertyBase but built on the Lambert-only table.
   */
  val brdfPropertyBase2 = (f: (RGBA => Double)) => new MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm] {
    override def triangulation = shape.triangulation
    override def onSurface(triangleId: TriangleId,
                           bcc: BarycentricCoordinates) = tabulatedBRDF2.map(x => x * f(color(triangleId, bcc)))
  }

  val bsdfPointPropertyR = brdfPropertyBase(_.r)
  val bsdfPointPropertyG = brdfPropertyBase(_.g)
  val bsdfPointPropertyB = brdfPropertyBase(_.b)

  val bsdfPointPropertyR2 = brdfPropertyBase2(_.r)
  val bsdfPointPropertyG2 = brdfPropertyBase2(_.g)
  val bsdfPointPropertyB2 = brdfPropertyBase2(_.b)

  /**
   * The three simulators differ only in their per-channel BRDF property; each simulation is timed
   * separately.
   */
  val simulatorR = new UniversalPrtSimulator(shape,
                                             raycastData,
                                             numBounces,
                                             5,
                                             bsdfPointPropertyR,
                                             tangentSpace)
  val simulatorG = new UniversalPrtSimulator(shape,
                                             raycastData,
                                             numBounces,
                                             5,
                                             bsdfPointPropertyG,
                                             tangentSpace)
  val simulatorB = new UniversalPrtSimulator(shape,
                                             raycastData,
                                             numBounces,
                                             5,
                                             bsdfPointPropertyB,
                                             tangentSpace)

  val transferDataR = Stopwatch(Some("Simulate R")) {
    simulatorR.simulateAll()
  }
  val transferDataG = Stopwatch(Some("Simulate G")) {
    simulatorG.simulateAll()
  }
  val transferDataB = Stopwatch(Some("Simulate B")) {
    simulatorB.simulateAll()
  }

  /**
   * A lobe pointing along +z, added to the environment lighting as extra fill light.
   */
  val bright = 1.0 * SH
    .denseVectorToSHVector(SH.project(Vector3D(0, 0, 1), 5))
    .windowed(SH.sincWindow)

  /**
   * 400 directions for projecting the environment into 5 SH bands, reused on every frame.
   */
  val lightSamples = SHProjectionSamples(400, 5)

  /**
   * Bounce selector read by render; -1 and 0 select the same transfer entry.
   */
  var index = -1
  var index2 = 0

  override def render(w: Int, h: Int) = {
    // The third map is scaled by 20, and for that map the fill lobe below is multiplied by 0.
    val e = index2 match {
      case 0 => environment
      case 1 => environment2
      case 2 => environment3.map(_ * 20)
    }

    val lightR: SHVector = SH
      .project(e.map(_.r * 1), lightSamples) + bright * 2.0 * (if (index2 == 2) 0.0 else 1.0)
    val lightG: SHVector = SH
      .project(e.map(_.g * 1), lightSamples) + bright * 2.0 * (if (index2 == 2) 0.0 else 1.0)
    val lightB: SHVector = SH
      .project(e.map(_.b * 1), lightSamples) + bright * 2.0 * (if (index2 == 2) 0.0 else 1.0)

    // Drag divided by 100 gives rotation angles; dragged2 turns the lighting and dragged1 turns
    // the head pose.
    val rot = dragged2 / 100.0

    val rot2 = dragged1 / 100.0

    // Each wheel step scales by 1.1; for example, mouseWheel = 2 gives 1.1^-2 ≈ 0.826.
    val scale = scala.math.pow(1.1, -mouseWheel * 1).toFloat

    val param = RenderParameter.default.copy(pose = Pose(scale,
                                                         -Vector3D.unitZ * 1000.0,
                                                         0,
                                                         rot2.x,
                                                         rot2.y)).fitToImageSize(w, h)

    // The inverse pose rotation carries the light into the mesh's object frame, so turning the
    // head leaves the environment fixed in view space.
    val shRotation2 = SHRotation(param.pose.transform.inverted)

    val shRotation = SHRotation(rot.y, rot.x, 0)

    // The light is rotated by the drag first and windowed afterwards, which damps ringing from the
    // truncated SH expansion.
    val lR = SH.denseVectorToSHVector(shRotation * lightR).windowed(SH.sincWindow)
    val lG = SH.denseVectorToSHVector(shRotation * lightG).windowed(SH.sincWindow)
    val lB = SH.denseVectorToSHVector(shRotation * lightB).windowed(SH.sincWindow)

    // index.max(0) keeps the initial -1 from being used as an index into the transfer data.
    val transferR = transferDataR(index.max(0))
    val transferG = transferDataG(index.max(0))
    val transferB = transferDataB(index.max(0))

    val pixelShader =
    UniversalShader(
      tupleToGreyOrRGB((transferR, transferG, transferB)),
      tupleToGreyOrRGB((shRotation2 * lR, shRotation2 * lG, shRotation2 * lB)),
      tupleToGreyOrRGB(
        (bsdfPointPropertyR, bsdfPointPropertyG, bsdfPointPropertyB)),
        ViewDirections.objectSpaceView(shape, param.modelViewTransform),
        tangentSpace)

    // Pixels the mesh does not cover start as transparent black.
    val buffer = ZBuffer[RGBA](w, h, RGBA.BlackTransparent)

    TriangleRenderer.renderMesh(shape, param.pointShader, pixelShader, buffer)

    // The light preview and skybox are drawn into the same buffer after the mesh.
    CubeProjectionRenderer.inLowerRight(buffer).render(tupleToGreyOrRGB((lR, lG, lB)))

    SkyboxRenderer.render(buffer, tupleToGreyOrRGB((lR, lG, lB)), param)

    buffer.toImage
  }
}
