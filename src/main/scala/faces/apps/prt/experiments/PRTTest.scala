/*
 * Sets up a precomputed radiance transfer demo window and draws a glossy, color-per-vertex mesh
 * under rotatable environment lighting. At object initialization, in declaration order, it loads a
 * mesh and a cylindrical environment map, computes occlusion data, and projects a clamped
 * cosine-power lobe into spherical harmonics. Per color channel, it then obtains transfer data
 * from a disk cache or a glossy simulation and projects the environment plus an overhead lobe.
 * Each render call rotates that lighting by the mouse drag and draws a cube projection, a skybox
 * and the shaded mesh into one z-buffer.
 */
package faces.apps.prt.experiments

import java.awt.event.KeyEvent
import java.io.File

import breeze.linalg.DenseVector
import faces.apps.prt.diagnostics.Stopwatch
import faces.apps.prt.mesh.MeshLoader
import faces.apps.prt.ui.InteractiveApp
import faces.apps.prt.utils.ViewDirections
import faces.render.prt.tupleToGreyOrRGB
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.geometry.octree.RaycastOctree
import faces.render.prt.io.PersistentCaching._
import faces.render.prt.io._
import faces.render.prt.numerics.SH._
import faces.render.prt.render.shaders.GlossyShader
import faces.render.prt.render.utils.{CubeProjectionRenderer, SkyboxRenderer}
import faces.render.prt.transfersimulation.{GlossySimulator, OcclusionInformation}
import javax.swing.JFrame
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.io.PixelImageIO
import scalismo.faces.render.{TriangleRenderer, ZBuffer}
import scalismo.geometry.Vector3D
import scalismo.mesh.MeshSurfaceProperty

object PRTTest extends JFrame with InteractiveApp {

  val rootFolder = "C:/Users/jdoe/Dropbox/Studium/Bachelorarbeit/Data/"

  val meshFileName = rootFolder + TestFiles.testScene1

  val meshFile = new File(meshFileName)
  val raycastDataFile = new File(meshFileName + ".raycastdata")
  val environmentMapFile = new File(rootFolder + "env01.jpg")
  val transferFileR = new File(meshFileName + "-r.transfer")
  val transferFileG = new File(meshFileName + "-g.transfer")
  val transferFileB = new File(meshFileName + "-b.transfer")

  /** load and set up all data */
  val mshMesh = MeshLoader.loadMesh(meshFile).get
  val mesh = mshMesh.triangleMesh
  val environment = new CylindricalEnvironmentMap(PixelImageIO.read[RGB](environmentMapFile)(BufferedImageConverter.ConverterRGB).get)
  /**
   * Computed eagerly during initialization because the three simulators below read it.
   */
  var raycastData = OcclusionInformation.forMesh(mesh, 400)
  val numBounces = 2
  val lightSamples = SHProjectionSamples(1600, 5)

  var brdfExponent = 4
  /**
   * The lobe is cos(theta) raised to the exponent and clamped to zero past 90 degrees; with
   * exponent 4, theta of 60 degrees gives 0.5^4 = 0.0625.
   */
  var brdf = projectZH({(theta: Double) => math.pow(math.max(math.cos(theta), 0.0), brdfExponent).toFloat}, lightSamples).asConvolution.normalized

  /**
   * Each vertex gets the lobe scaled by its channel value, so a red value of 0.5 halves the red
   * lobe. The get throws if the mesh carries no vertex colors.
   */
  val brdfR: MeshSurfaceProperty[DenseVector[Double]] = mshMesh.getVertexColor.get.map(c => brdf * c.r)
  val brdfG: MeshSurfaceProperty[DenseVector[Double]] = mshMesh.getVertexColor.get.map(c => brdf * c.g)
  val brdfB: MeshSurfaceProperty[DenseVector[Double]] = mshMesh.getVertexColor.get.map(c => brdf * c.b)
  
  /**
   * The exponent is part of each cache name, so exponent 4 reads or writes files ending in
   * -brdf4-r.transfer, -brdf4-g.transfer and -brdf4-b.transfer.
   */
  val (transferDataR, transferDataG, transferDataB) = Stopwatch(Some("Test")) {
    val transferDataR = loadOrGenerateAndStore(s"$meshFileName-brdf$brdfExponent-r.transfer")(
      new GlossySimulator(mesh, raycastData, numBounces, 5, brdfR).simulate)
    val transferDataG = loadOrGenerateAndStore(s"$meshFileName-brdf$brdfExponent-g.transfer")(
      new GlossySimulator(mesh, raycastData, numBounces, 5, brdfG).simulate)
    val transferDataB = loadOrGenerateAndStore(s"$meshFileName-brdf$brdfExponent-b.transfer")(
      new GlossySimulator(mesh, raycastData, numBounces, 5, brdfB).simulate)
    (transferDataR, transferDataG, transferDataB)
  }

  /** project env map */
  val bright = project({(v: Vector3D) => math.pow(math.max(v.dot(Vector3D(0.0, 0.0, 1.0)), 0.0), 5.0).toFloat}, lightSamples).normalized
  val lightR = bright + project(environment.map(_.r), lightSamples)
  val lightG = bright + project(environment.map(_.g), lightSamples)
  val lightB = bright + project(environment.map(_.b), lightSamples)

  /** UI initialization */
  val s = 70
  

  val octree = RaycastOctree(mesh, 6)

  var index = 0

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    /** get rotation from ui and produce rotated light */
    val rot = dragged2/100.0
    val param = defaultParams
    // The inverted pose carries the rotated world-space lighting into the model frame, which is
    // the frame the shader receives it in.
    val modelRotation = SHRotation(param.pose.transform.inverted)
    val shRotation = SHRotation(rot.y, rot.x, 0)
    val lR = (shRotation * lightR).windowed(sincWindow)
    val lG = (shRotation * lightG).windowed(sincWindow)
    val lB = (shRotation * lightB).windowed(sincWindow)

    /** set up shader */
    val pixelShader = GlossyShader((transferDataR, transferDataG, transferDataB), (modelRotation * lR, modelRotation * lG, modelRotation * lB), (brdfR, brdfG, brdfB),
      mesh.vertexNormals, ViewDirections.objectSpaceView(mesh, param.modelViewTransform))

    // Drawing order sets the layering: cube projection, then skybox, then the mesh rendered last.
    val buffer = new ZBuffer(w, h, RGBA.BlackTransparent)

    CubeProjectionRenderer.inLowerRight(buffer).render((lR, lG, lB))
    SkyboxRenderer.render(buffer, (lR, lG, lB), param)

    TriangleRenderer.renderMesh(mesh, param.pointShader, pixelShader, buffer)
    buffer.toImage
  }

  /** react on key presses; left/right change the index, up/down change the brdf exponent */
  override def keyPressed(e: KeyEvent): Unit = {
    // Unlisted keys change nothing, but the lobe below is still recomputed.
    e.getKeyCode match {
      case KeyEvent.VK_LEFT =>
        index -= 1
      case KeyEvent.VK_RIGHT =>
        index += 1
      case KeyEvent.VK_DOWN =>
        brdfExponent -= 1
      case KeyEvent.VK_UP =>
        brdfExponent += 1
      case _ =>
    }

    // Rebuilt with the current exponent in the same way as the initial lobe.
    brdf = projectZH({(theta: Double) => math.pow(math.max(math.cos(theta), 0.0), brdfExponent).toFloat}, lightSamples).asConvolution.normalized
  }

}
