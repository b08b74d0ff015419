/*
 * Shows an interactive 3D plot of a Blinn-Phong BRDF projected onto Spherical Harmonics. The
 * meshes and the SH table are loaded once. Each frame, the drag state picks an incoming light
 * direction and the camera pose, and the BRDF's SH coefficients are evaluated on the unit sphere.
 * Each sphere vertex is pushed out by that value, red where it is positive and blue where it is
 * negative. The ground plane is drawn first with depth testing, then the lobe is added on top with
 * additive blending and no depth test. The arrow keys step the light direction.
 */
package faces.apps.prt.experiments

import java.awt.event.KeyEvent
import java.io.File
import javax.swing.JFrame

import faces.apps.prt.mesh.PlyMesh
import faces.apps.prt.shaders.SimpleFresnel
import faces.apps.prt.ui.InteractiveApp
import faces.apps.prt.utils.ViewDirections
import faces.render.prt.numerics.SH
import faces.render.prt.render.brdf.TabulatedSHBrdf
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{ImageBuffer, PixelImage}
import scalismo.faces.parameters.{Pose, RenderParameter}
import scalismo.faces.render.PixelShaders.BlinnPhongSpecularShader
import scalismo.faces.render.{PixelShaders, RenderBuffer, Rotation3D, TriangleRenderer}
import scalismo.geometry.{Point3D, Vector, Vector2D, Vector3D, _3D}
import scalismo.mesh.{SurfacePointProperty, TriangleMesh3D}
import scalismo.numerics.ValueInterpolator

/**
  * Using [[InteractiveApp]] to show a projection onto the Spherical Harmonics basis,
  * at the moment hardcoded to BRDFs (and specifically the Blinn-Phong BRDF at the moment).
  */
object BRDFTest extends JFrame with InteractiveApp {

  val rootFolder = "C:/Users/jdoe/Dropbox/Studium/Bachelorarbeit/Data/"
  val sphere = PlyMesh.readPly(new File(rootFolder + "sphere.ply")).get.triangleMesh
  val arrow = PlyMesh.readPly(new File(rootFolder + "arrow.ply")).get.triangleMesh
  val plane = PlyMesh.readPly(new File(rootFolder + "plane.ply")).get.triangleMesh

  val brdf = new BlinnPhongSpecularShader.BlinnPhongBRDF(8.0, Vector3D.unitZ)

  /**
   * The table is built once when the object starts, so every frame reuses it.
   */
  val tabulatedBrdf = TabulatedSHBrdf.withCosineTerm(brdf, 40, 5)

  override def render(w: Int, h: Int): PixelImage[RGBA] = {

    // Dividing by 100 makes 100 drag units one radian: dragged2 steers the light and dragged1
    // steers the camera.
    val rot = dragged2 /100.0
    val rot2 = dragged1 /100.0
    // Each wheel step scales by 1/1.1, so a wheel value of 2 gives 1/1.21 ≈ 0.826.
    val scale = math.pow(1.1, -mouseWheel * 1).toFloat
    val param = RenderParameter.default.copy(
      pose = Pose(scale, -Vector3D.unitZ * 1000.0,0, rot2.x, -rot2.y - math.Pi.toFloat / 2)
    ).fitToImageSize(w, h)

    // With zero drag this is the identity, so the incoming direction (column 2) is +Z.
    val incoming = Rotation3D.fromEulerXYZ(rot.y, 0, rot.x)

    val buffer = ZBuffer(w, h, RGBA.BlackTransparent)

    val sh = tabulatedBrdf(Vector[_3D](incoming.rotationMatrix.toBreezeMatrix(::,2).toArray))

    // The value is taken in the vertex's unit direction and paired with its unnormalized position.
    val vectorsSH = sphere.position.pointData.map(p => p.toVector -> SH.denseVectorToSHVector(sh).valueAt(p.toVector.normalize))
    val shColors = vectorsSH.map(p => {
      val col = if (p._2 < 0) new RGBA(0f, 0f, 1f, 1f) else new RGBA(1f, 0f, 0f, 1f)
      // The blend weight is the magnitude of the SH value (raising it to the power 1.0 leaves it
      // unchanged).
      RGBA.RGBAInterpolator.blend(col, new RGBA(0.5f, 0.5f, 0.5f, 1f), math.pow(p._2.abs, 1.0).toFloat)
    })

    // Negative values flip a vertex through the origin, and zero collapses it onto the origin.
    val displaced = vectorsSH.map(p => p._1 * p._2).map(x => x.toPoint)
    val displacedMesh = TriangleMesh3D(displaced, sphere.triangulation)

    val pixelShader = SimpleFresnel(SurfacePointProperty(sphere.triangulation, shColors)(RGBA.RGBAInterpolator), displacedMesh.vertexNormals, ViewDirections.objectSpaceView(displacedMesh, param.modelViewTransform))

    TriangleRenderer.renderMesh(plane, param.pointShader,
      PixelShaders.BlinnPhongSpecularShader(RGB.White * 0.5f,
        new Vector3D(1.0, 1.0, 1.0),
        plane.position.mapPoints(param.modelViewTransform(_))(ValueInterpolator.pointBlender),
        plane.vertexNormals.mapPoints(param.modelViewTransform(_))(ValueInterpolator.vectorBlender_3D),
        Point3D(0.0, 0.0, 0.0), 2.0), buffer)

    // The plane was drawn with depth testing on. Every lobe fragment is now added over it whatever
    // its depth.
    buffer.zTest = false
    buffer.blend = true
    TriangleRenderer.renderMesh(displacedMesh, param.pointShader, pixelShader, buffer)

    buffer.toImage
  }


  /** Render buffer with an optional depth test and additive alpha blending. */
  case class ZBuffer(override val width: Int, override val height: Int, background: RGBA, zInit: Double = Double.PositiveInfinity) extends RenderBuffer[RGBA] {
    private val buffer = ImageBuffer.makeConstantBuffer(width, height, background)
    private val zBuffer = ImageBuffer.makeConstantBuffer(width, height, zInit)
    var zTest = true
    var blend = false

    /**
     * The read-modify-write under blending is kept inside synchronized so that concurrent updates
     * to a pixel cannot interleave.
     */
    override def update(x: Int, y: Int, z: Double, v: RGBA): Unit = if (isDefinedAt(x, y)) synchronized {
      if (!zTest || z < zBuffer(x, y)) {
        // Blending adds v scaled by its own alpha to the stored color.
        buffer.update(x, y, if(blend) buffer(x, y) + v * v.a else v)
        zBuffer.update(x, y, z)
      }
    }

    override def toImage: PixelImage[RGBA] = buffer.toImage

    override def isDefinedAt(x: Int, y: Int): Boolean = x >= 0 && x < width && y >= 0 && y < height
  }

  override def keyPressed(e: KeyEvent): Unit = {
    e.getKeyCode match {
      // Each press moves 5π drag units, which is π/20 radians (9°) after render's division by 100.
      case KeyEvent.VK_LEFT => dragged2 += Vector2D(math.Pi.toFloat / 2*10, 0)
      case KeyEvent.VK_RIGHT => dragged2 -= Vector2D(math.Pi.toFloat / 2*10, 0)
      case KeyEvent.VK_UP => dragged2 += Vector2D(0, math.Pi.toFloat / 2*10)
      case KeyEvent.VK_DOWN => dragged2 -= Vector2D(0, math.Pi.toFloat / 2*10)
      case _ =>
    }
  }
}
