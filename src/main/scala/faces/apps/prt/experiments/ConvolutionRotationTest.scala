/*
 * Shows how a spherical-harmonic kernel responds to a rotated direction. A clamped-cosine kernel
 * is multiplied coefficient-wise with the projection of that direction. Each sphere vertex is then
 * moved by the result and coloured by its sign. Each frame draws a lit plane with depth testing,
 * then blends the lobe over it without depth testing. dragged2 (also moved by the arrow keys)
 * turns the direction, dragged1 sets the camera pose and mouseWheel the zoom.
 */
package faces.apps.prt.experiments

import java.awt.event.KeyEvent
import java.io.File
import javax.swing.JFrame

import faces.apps.prt.mesh.PlyMesh
import faces.apps.prt.shaders.SimpleFresnel
import faces.apps.prt.ui.InteractiveApp
import faces.apps.prt.utils.ViewDirections
import faces.render.prt.numerics.SH.SHProjectionSamples
import faces.render.prt.numerics.SH.denseVectorToSHVector
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{ImageBuffer, PixelImage}
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.render.{PixelShaders, RenderBuffer}
import scalismo.faces.render.TriangleRenderer.renderMesh
import scalismo.geometry.{Point3D, Vector2D, Vector3D}
import scalismo.mesh.{SurfacePointProperty, TriangleMesh3D}

object ConvolutionRotationTest extends JFrame with InteractiveApp {

  val rootFolder = "C:/Users/jdoe/Dropbox/Studium/Bachelorarbeit/Data/"
  val sphere = PlyMesh.readPly(new File(rootFolder + "sphere.ply")).get.triangleMesh
  val arrow = PlyMesh.readPly(new File(rootFolder + "arrow.ply")).get.triangleMesh
  val plane = PlyMesh.readPly(new File(rootFolder + "plane.ply")).get.triangleMesh

  /**
   * max(cos θ, 0) is projected as a zonal harmonic with SHProjectionSamples(1600,5), turned into
   * per-coefficient convolution weights, normalized and scaled by 4.
   */
  var brdf = denseVectorToSHVector(faces.render.prt.numerics.SH.projectZH(theta => {math.pow(math.max(math.cos(theta),0),1).toFloat}, SHProjectionSamples(1600,5)).asConvolution).normalized() * 4.0

  // render buffer with optional depth test and alpha blending
  case class ZBuffer(width: Int, height: Int, background: RGBA, zInit: Double = Double.PositiveInfinity) extends RenderBuffer[RGBA] {
    private val buffer = ImageBuffer.makeConstantBuffer(width, height, background)
    private val zBuffer = ImageBuffer.makeConstantBuffer(width, height, zInit)

    var zTest = true
    var blend = false

    /**
     * Out-of-range pixels are dropped. The lock keeps the depth compare and both writes together,
     * so colour and depth stay paired.
     */
    override def update(x: Int, y: Int, z: Double, v: RGBA): Unit = if (isDefinedAt(x, y)) {
      synchronized {
        // The compare is strict, so a fragment at equal depth keeps the earlier colour. With zTest
        // off every fragment wins, but depth is still written.
        if (!zTest || z < zBuffer(x, y)) {
          // The incoming fragment's alpha is the blend weight.
          buffer(x, y) = if (blend) RGBA.RGBAInterpolator.blend(v, buffer(x, y), v.a) else v
          zBuffer(x, y) = z
        }
      }
    }

    override def toImage: PixelImage[RGBA] = buffer.toImage

    override def isDefinedAt(x: Int, y: Int): Boolean = x >= 0 && x < width && y >= 0 && y < height
  }

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    // Both drag offsets are divided by 100 before they are used as angles.
    val rot = dragged2  /100
    val rot2 = dragged1 /100
    // Each wheel step zooms by a factor of 1.1, e.g. mouseWheel 2 gives 1.1^-2 ≈ 0.826.
    val scale = math.pow(1.1,-mouseWheel*1).toFloat

    val param = RenderParameter.default.copy(
      pose = scalismo.faces.parameters.Pose(scale,-Vector3D.unitZ * 1000,0, rot2.x, -rot2.y - math.Pi.toFloat / 2)).fitToImageSize(w, h)
    val incoming = scalismo.faces.render.Rotation3D.fromEulerXYZ(rot.y,0,rot.x)

    val buffer = ZBuffer(w, h, RGBA.BlackTransparent)
    // Coefficient-wise product: the kernel applied to the rotated unit-z direction, up to band 5.
    val sh = brdf *:* faces.render.prt.numerics.SH.project(incoming(Vector3D.unitZ),5)

    val vectorsSH = for (p <- sphere.position.pointData) yield (p.toVector,sh.valueAt(p.toVector.normalize))
    val shColors = vectorsSH.map { p =>
      val col = if (p._2<0) RGBA(0,0,1,1) else RGBA(1,0,0,1)
      // The grey and sign colour are mixed with |value| as the weight.
      RGBA.RGBAInterpolator.blend(col,RGBA(0.5,0.5,0.5,1),math.pow(math.abs(p._2),1).toFloat)
    }
    // Each vertex is scaled by its value, so negative values flip it through the origin; the
    // colour keeps the sign visible.
    val displaced = vectorsSH.map(p => p._1*p._2).map(_.toPoint)

    val displacedMesh = TriangleMesh3D(displaced,sphere.triangulation)

    val pixelShader = SimpleFresnel(SurfacePointProperty(sphere.triangulation,shColors) , displacedMesh.vertexNormals,
                        ViewDirections.objectSpaceView(displacedMesh,param.modelViewTransform))

    renderMesh(plane, param.pointShader, PixelShaders.BlinnPhongSpecularShader(RGB.White * 0.5, Vector3D(1.0, 1.0, 1.0),
      plane.position.mapPoints(param.modelViewTransform(_)), plane.vertexNormals.mapPoints(param.modelViewTransform(_)),
      Point3D(0, 0,0), 2) , buffer )
    // The plane is already drawn with depth. Turning the test off and blending lays the lobe over
    // it, so the plane never hides it.
    buffer.zTest = false
    buffer.blend = true
    renderMesh(displacedMesh, param.pointShader, pixelShader ,buffer)

    buffer.toImage
  }

  override def keyPressed(e: KeyEvent) = {
    e.getKeyCode match {
      // A press adds 10·π/2, which is about 0.157 rad after the division by 100.
      case KeyEvent.VK_LEFT     => dragged2 += Vector2D(math.Pi.toFloat / 2 * 10, 0)
      case KeyEvent.VK_UP       => dragged2 += Vector2D(0.0, math.Pi.toFloat / 2 * 10)
      case KeyEvent.VK_RIGHT    => dragged2 -= Vector2D(math.Pi.toFloat / 2 * 10, 0)
      case KeyEvent.VK_DOWN     => dragged2 -= Vector2D(0.0, math.Pi.toFloat / 2 * 10)
      case _ =>
    }
  }
}
