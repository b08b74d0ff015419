package faces.apps.prt.experiments

import java.awt.event.KeyEvent
import java.io.File
import javax.swing.JFrame

import faces.apps.prt.mesh.PlyMesh
import faces.apps.prt.shaders.SimpleFresnel
import faces.apps.prt.ui.InteractiveApp
import faces.apps.prt.utils.ViewDirections
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{ImageBuffer, PixelImage}
import scalismo.faces.numerics.SphericalHarmonics
import scalismo.faces.render._
import scalismo.geometry._
import scalismo.mesh.{SurfacePointProperty, TriangleMesh3D}

object SHVisualizer extends JFrame with InteractiveApp {

  val rootFolder = "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/"
  val mshMesh = PlyMesh.readPly(new File(rootFolder + "sphere-hires.ply")).get
  val sphere = mshMesh.triangleMesh

  /**
   * Arrow keys change this index without bounds.
   */
  var i = 0

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    val param = defaultParams
    val buffer = ZBuffer(w,h,RGBA.White)
    // value of the currently selected spherical harmonics basis function
    val sh = (p: Vector3D) => SphericalHarmonics.shBasisFunction(i)(p).toFloat

    val vectorsSH = sphere.position.pointData.map{p: Point[_3D] =>
      // Horizontal dragging turns the y/z-swapped, normalized direction about the z axis by
      // dragged2.x/100 radians, so a value of 314 gives about half a turn.
      val v = new Rotation3D(dragged2.x/ 100.0,Vector3D.unitZ).apply(
        new Vector3D(p.x, p.z, p.y).normalize
      )
      (p.toVector, sh(v))
    }
    // Each vertex is scaled by the absolute basis value, so a vertex where the value is zero moves
    // to the origin.
    val displaced = vectorsSH.map{ p => p._1 * p._2.abs}.map(_.toPoint)

    val shColors = vectorsSH.map{ p =>
      val col = if (p._2 < 0) new RGBA(0.0,0.0,1.0,1.0) else new RGBA(1.0,0.0,0.0,1.0)
      RGBA.RGBAInterpolator.blend(col, new RGBA(0.5,0.5,0.5,1.0),math.pow(math.abs(p._2),1.0).toFloat)
      (col*math.pow(p._2.abs,0.5).toFloat).toRGB.toRGBA
    }

    val displacedMesh = TriangleMesh3D(displaced,mshMesh.triangulation)
    val colors = new SurfacePointProperty[RGBA](displacedMesh.triangulation, shColors)

    val pixelShader = new PixelShaders.LambertShader(colors,
      RGB.White*0.5 ,
      RGB.White,
      new Vector3D(0.0,0.0,1.0),
      displacedMesh.vertexNormals) + SimpleFresnel(colors,displacedMesh.vertexNormals,ViewDirections.objectSpaceView(displacedMesh, param.modelViewTransform))
    buffer.zTest = true
    buffer.blend = false
    TriangleRenderer.renderMesh(displacedMesh,param.pointShader,pixelShader,buffer)

    buffer.toImage
  }


  override def keyPressed(e: KeyEvent): Unit = {
    e.getKeyCode match {

      case KeyEvent.VK_RIGHT =>
        i+=1

      case KeyEvent.VK_LEFT =>
        i-=1
      case _ =>
    }
  }


  case class ZBuffer(override val width: Int, override val height: Int, background: RGBA, zInit: Double = Double.PositiveInfinity) extends RenderBuffer[RGBA] {
    private val buffer = ImageBuffer.makeConstantBuffer(width,height,background)
    private val zBuffer = ImageBuffer.makeConstantBuffer(width,height,zInit)
    /**
      * run a z-buffer test before drawing on this buffer,
      * i.e. z-values above what is stored in this buffer are rejected
      */
    var zTest = true
    /**
      * use alpha blending to blend new value on top of old value
      */
    var blend = false

    /**
      * update the buffer at some pixel location, if defined
      *
      * @param x pixel x
      * @param y pixel y
      * @param v new value to write
      */
    override def update(x: Int, y: Int, z: Double, v: RGBA): Unit = if (isDefinedAt(x,y)) {
      // The depth check and both writes share one lock so another update cannot interleave on a
      // pixel.
      synchronized {
        // Strict less-than means a fragment at equal depth keeps the colour written first.
        if (!zTest || z < zBuffer(x,y)) { // if a z-test is required, only update if in front of previous object (or no previous values)
          buffer(x,y) = {
            if (blend)
              RGBA.RGBAInterpolator.blend(v, buffer(x,y), v.a) // use alpha blending
            else v
          }
          zBuffer(x,y) = z
        }
      }
    }

    override def toImage: PixelImage[RGBA] = buffer.toImage

    override def isDefinedAt(x: Int, y: Int): Boolean = x >= 0 && x < width && y >= 0 && y < height
  }

}
