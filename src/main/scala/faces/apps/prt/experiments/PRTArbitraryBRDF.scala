/*
 * Shows a mesh lit by an environment map through precomputed radiance transfer (PRT) with a
 * tabulated Blinn-Phong BRDF in an interactive window. At startup it loads the mesh, computes
 * tangents, occlusion data and the tabulated BRDF, simulates transfer and converts it to surface
 * space. It also projects the environment plus an overhead light into per-channel SH vectors. Each
 * render rotates those vectors by the inverse pose and the mouse drag, then shades the mesh with
 * them. The render also draws a cube-projection preview and a skybox. Key presses move the shared
 * index that selects which transfer entry render uses.
 */
package faces.apps.prt.experiments

import java.awt.event.KeyEvent
import java.io.File
import javax.swing.JFrame

import breeze.linalg.DenseVector
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.io.PixelImageIO
import scalismo.faces.render.PixelShaders.BlinnPhongSpecularShader.BlinnPhongBRDF
import scalismo.faces.render._
import scalismo.geometry.{Vector2D, Vector3D}
import scalismo.mesh.ConstantProperty

import faces.apps.prt.diagnostics.Stopwatch
import faces.apps.prt.mesh.MeshLoader
import faces.apps.prt.ui.InteractiveApp
import faces.apps.prt.utils._
import faces.render.prt._
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.geometry.octree.{RaycastNode, RaycastOctree}
import faces.render.prt.numerics.SH._
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import faces.render.prt.render.shaders.{Gouraud, UniversalSurfaceSpaceShader}
import faces.render.prt.render.utils.{CubeProjectionRenderer, SkyboxRenderer}
import faces.render.prt.transfersimulation.{OcclusionInformation, ObjectToSurfaceSpaceTransfer, UniversalPrtSimulator}
import faces.render.prt.utils.TangentSpace

object PRTArbitraryBRDF extends JFrame with InteractiveApp {

  val rootFolder: String = "C:/Users/exampleuser/Dropbox/Studium/Bachelorarbeit/Data/"

  val meshFileName = rootFolder + TestFiles.meanL5
  val meshFile = new File(meshFileName)
  val raycastDataFile = new File(meshFileName + ".raycastdata")
  val environmentMapFile = new File(rootFolder + "env01.jpg")
  val mshMesh = MeshLoader.loadMesh(meshFile).get
  val mesh = mshMesh.triangleMesh

  val tangentSpace : TangentSpace = Stopwatch(Some("Computing Tangents")){TangentSpace.arbitrary(mesh) }

  var raycastData: OcclusionInformation = Stopwatch(Some("Raycast Data")) {
        OcclusionInformation.forMesh(mesh, 100)
  }

  val environment = new CylindricalEnvironmentMap[RGB](PixelImageIO.read[RGB](environmentMapFile).get)

  val brdf = new BlinnPhongBRDF(15,Vector3D.unitZ)
  /**
   * The second argument 2 is kept equal to the 2 given to the simulator and to
   * SHProjectionSamples.
   */
  val tabulatedBrdf = Stopwatch(Some("Tabulating BRDF")){ TabulatedSHBrdf.withCosineTerm(brdf,64,2) }
  val bsdfProperty = ConstantProperty[SHBrdf with SHBrdf.CosineTerm](mesh.triangulation,tabulatedBrdf)

  val numBounces = 0
  val simulator = new UniversalPrtSimulator(mesh,raycastData,numBounces,2,bsdfProperty,tangentSpace)
  /**
   * Transfer is converted from object space to the mesh's tangent space, because the pixel shader
   * works in surface space.
   */
  val transferData = simulator.simulateAll.map(ObjectToSurfaceSpaceTransfer.forTangentSpace(_,tangentSpace))

  val lightSamples = SHProjectionSamples(1600,2)
  /**
   * Adds a white overhead lobe, max(v·z,0)^5 doubled: straight up gives 2.0, while 60° off the z
   * axis gives 2·0.5^5 = 0.0625.
   */
  val bright = 2.0*denseVectorToSHVector(project(v => math.pow(math.max(v.dot(Vector3D(0,0,1)),0),5),lightSamples)).windowed
  // project environment light (3 color channels separately)
  val lightR : DenseVector[Double] = bright + project[Double](environment.map(_.r),lightSamples)
  val lightG : DenseVector[Double] = bright + project[Double](environment.map(_.g),lightSamples)
  val lightB : DenseVector[Double] = bright + project[Double](environment.map(_.b),lightSamples)

  // ray casting octree of the mesh
  val octree : RaycastNode = RaycastOctree(mesh,6)

  var index : Int = 0

  override def render(w: Int, h: Int): PixelImage[RGBA] = {

    val rot = dragged2 /  100.0
    val renderParameter = defaultParams

    // Composes the inverse pose with the drag rotation, so the light follows the drag while
    // staying expressed in object space.
    val shRotation = SHRotation(renderParameter.pose.transform.inverted) * SHRotation(rot.y,rot.x,0)

    val lR = denseVectorToSHVector(shRotation * lightR).windowed
    val lG = denseVectorToSHVector(shRotation * lightG).windowed
    val lB = denseVectorToSHVector(shRotation * lightB).windowed

    val transfer = transferData(index)

    // Rebuilt every frame because the rotated lights and the view direction change with pose and
    // drag.
    val pixelShader = Gouraud.GouraudExtension(UniversalSurfaceSpaceShader(transfer,(lR,lG,lB),bsdfProperty,ViewDirections.objectSpaceView(mesh,renderParameter.modelViewTransform),tangentSpace)).asGouraud(mesh.triangulation)

    val buffer = new ZBuffer[RGBA](w, h, RGBA.BlackTransparent)

    // Drawn into the same buffer first, then the mesh and finally the skybox.
    CubeProjectionRenderer.inLowerRight(buffer).render((lR,lG,lB))

    Stopwatch(Some("Render")) {
      TriangleRenderer.renderMesh(mesh, renderParameter.pointShader, pixelShader, buffer)
    }

    SkyboxRenderer.render(buffer,(lR,lG,lB),renderParameter)

    buffer.toImage
  }

  override def keyPressed(e: KeyEvent): Unit = {
    e.getKeyCode match {
      case KeyEvent.VK_DOWN  => index -= 1
      case KeyEvent.VK_UP    => index += 1
      // Shifts dragged1 along x by a quarter turn (π/2) scaled by 100.
      case KeyEvent.VK_RIGHT => dragged1 += Vector2D(math.Pi.toFloat/2*100,0)
      case KeyEvent.VK_LEFT  => dragged1 -= Vector2D(math.Pi.toFloat/2*100,0)
      case _ =>
    }
    // Clamps index to [0, length−1] so render's transferData(index) stays in range.
    index = math.max(0,math.min(index,transferData.length - 1))
  }

}
