/*
 * Lets the user rotate a cylindrical environment map by mouse drag and compares two ways of
 * rotating its spherical-harmonic lighting. RGB coefficients of the unrotated map are projected
 * once when the object initialises. Each render re-projects the rotated map and also rotates the
 * stored coefficients with an SH rotation matrix. It then draws three cube projections side by
 * side: the rotated map, the re-projected lighting and the coefficient-rotated lighting.
 */
package faces.apps.prt.experiments

import java.io.File
import javax.swing.JFrame

import faces.apps.prt.diagnostics.Stopwatch
import faces.apps.prt.ui.InteractiveApp
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.numerics.SH.{SHProjectionSamples, SHRotation}
import faces.render.prt.numerics.VectorsOnUnitSphere.SphericalGrid
import faces.render.prt.numerics.{SH, VectorsOnUnitSphere}
import faces.render.prt.render.utils.CubeProjectionRenderer
import faces.render.prt.tupleToGreyOrRGB
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.BufferedImageConverter
import scalismo.faces.io.PixelImageIO
import scalismo.faces.render.{Rotation3D, ZBuffer}
import scalismo.geometry.{Vector2D, Vector3D}

object SHRotationTest extends JFrame with InteractiveApp {
  val rootFolder = "C:/Users/example/Data/"
  val environmentMapFile = rootFolder + "env01.jpg"
  val environment = CylindricalEnvironmentMap[RGB](PixelImageIO.read[RGB](new File(environmentMapFile))(BufferedImageConverter.ConverterRGB).get)

  val shOrder = 3
  /**
   * One sample set of 10000 grid directions at order 3 is shared by every projection, so the two
   * rotated results differ only by method.
   */
  val lightSamples = new SHProjectionSamples(VectorsOnUnitSphere(10000, SphericalGrid), shOrder)
  val lightR1 = SH.project(environment(_: Vector3D).r, lightSamples)
  val lightG1 = SH.project(environment(_: Vector3D).g, lightSamples)
  val lightB1 = SH.project(environment(_: Vector3D).b, lightSamples)

  override def render(w: Int, h: Int) = {
    // Divides drag distance by 100, so a drag of (150, 0) gives a second Euler angle of 1.5.
    val rot = dragged2 / 100.0
    val t = Rotation3D.fromEulerXYZ(0, rot.x, rot.y)

    // projection of the rotated environment
    val lightR2 = SH.project(v => environment(t.inverted(v)).r, lightSamples)
    val lightG2 = SH.project(v => environment(t.inverted(v)).g, lightSamples)
    val lightB2 = SH.project(v => environment(t.inverted(v)).b, lightSamples)

    // rotation applied directly to the SH coefficients
    val shRotation = new SHRotation(t.rotationMatrix.toBreezeMatrix)
    val lightR3 = shRotation * lightR1
    val lightG3 = shRotation * lightG1
    val lightB3 = shRotation * lightB1

    val buffer = ZBuffer[RGBA](w, h, RGBA.BlackTransparent)
    val rotatedEnvironment = environment.rotate(t.rotationMatrix.toBreezeMatrix)

    // Panels are 65 wide and their origins are 210 apart, at x = 10, 220 and 430.
    Stopwatch(Some("Cube Projections")) {
      val origin = Vector2D.ones * 10.0
      val size = Vector2D.ones * 65.0
      val right = Vector2D.unitX * 70.0

      CubeProjectionRenderer(buffer, origin, size).render(rotatedEnvironment)
      CubeProjectionRenderer(buffer, origin + right * 3.0, size).render(tupleToGreyOrRGB((lightR2, lightG2, lightB2)))
      CubeProjectionRenderer(buffer, origin + right * 6.0, size).render(tupleToGreyOrRGB((lightR3, lightG3, lightB3)))
    }
    buffer.toImage
  }
}
