/*
 * Interactive viewer that draws an instance of a morphable face model and lets keys change the
 * coefficients behind it. The model is loaded once at startup, and the shape and color coefficient
 * vectors are mutable state. render builds a mesh from whichever vectors are current, rasterizes
 * it and returns the image. keyPressed replaces or edits those vectors, and the next render call
 * picks them up.
 */
package faces.apps.prt.experiments.momo

import java.io.File

import breeze.linalg.DenseVector
import breeze.stats.distributions.Gaussian
import faces.apps.prt.diagnostics.Stopwatch
import faces.apps.prt.experiments.TestFiles
import faces.apps.prt.ui.InteractiveApp
import java.awt.event.KeyEvent
import javax.swing.JFrame

import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.io.MoMoIO
import scalismo.faces.momo.{MoMo, MoMoCoefficients}
import scalismo.faces.render.{PixelShader, TriangleRenderer, ZBuffer}
import scalismo.geometry.{Point, _3D}
import scalismo.mesh.BarycentricCoordinates

object MomoTest extends JFrame with InteractiveApp {
  scalismo.initialize()

  // I/O
  val rootFolder = "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/"
  /**
   * .get throws if reading fails, so the app cannot start without a model.
   */
  val momo: MoMo = MoMoIO.read(new File(rootFolder + TestFiles.momoBFML7)).get

  /**
   * Four zeros give the model's mean face; Enter later swaps in longer vectors.
   */
  var shapeCoefficients = DenseVector.zeros[Double](4)
  var colorCoefficients = DenseVector.zeros[Double](4)

  override def render(w: Int, h: Int): PixelImage[RGBA] = {

    val mesh = momo.instance(MoMoCoefficients(shapeCoefficients.toArray.toIndexedSeq, colorCoefficients.toArray.toIndexedSeq))

    val param = defaultParams

    val pixelShader = new PixelShader[RGBA] {
      // Colors each pixel by interpolating the mesh colors at the barycentric point; screen
      // coordinates go unused.
      override def apply(triangleId: scalismo.mesh.TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
        mesh.color(triangleId, worldBCC)
      }
    }

    // Pixels that no triangle covers stay transparent black.
    val zBuffer = new ZBuffer(w, h, RGBA.BlackTransparent)
    // Only the rasterization is timed, not building the mesh instance.
    Stopwatch(Some("Render")) {
      val pointShader = param.pointShader
      TriangleRenderer.renderMesh(mesh.shape, pointShader, pixelShader, zBuffer)
    }

    zBuffer.toImage
  }

  override def keyPressed(e: KeyEvent): Unit = e.getKeyCode match {
    case KeyEvent.VK_ENTER =>
      // Draws 30 shape and 70 color coefficients from a standard normal.
      shapeCoefficients = DenseVector.rand(30, Gaussian(0, 1))
      colorCoefficients = DenseVector.rand(70, Gaussian(0, 1))
      println(shapeCoefficients)
      println(colorCoefficients)
    case KeyEvent.VK_SPACE =>
      shapeCoefficients = DenseVector.zeros[Double](4)
      colorCoefficients = DenseVector.zeros[Double](4)
    case _ =>
      val s = 1
      val c = -1
      val keys1 = Map(KeyEvent.VK_R -> 0, KeyEvent.VK_E -> 1, KeyEvent.VK_W -> 2, KeyEvent.VK_Q -> 3)
      val keys2 = Map(KeyEvent.VK_V -> 0, KeyEvent.VK_C -> 1, KeyEvent.VK_X -> 2, KeyEvent.VK_Z -> 3)
      val keys3 = Map(KeyEvent.VK_U -> 0, KeyEvent.VK_I -> 1, KeyEvent.VK_O -> 2, KeyEvent.VK_P -> 3)
      val keys4 = Map(KeyEvent.VK_M -> 0, KeyEvent.VK_COMMA -> 1, KeyEvent.VK_PERIOD -> 2, KeyEvent.VK_SLASH -> 3)
      // Each entry holds index, sign and target vector: E adds 1 to shapeCoefficients(1), while C
      // subtracts 1 from it.
      val keyMap = keys1.mapValues(v => (v,s,shapeCoefficients)) ++
        keys2.mapValues(v => (v,c,shapeCoefficients)) ++
        keys3.mapValues(v => (v,s,colorCoefficients)) ++
        keys4.mapValues(v => (v,c,colorCoefficients))
      // keys without a mapping are ignored
      keyMap.get(e.getKeyCode).foreach { t =>
        // The in-place update edits the live vector, so the next render shows the change.
        t._3(t._1) += 1f * t._2
      }
  }
}
