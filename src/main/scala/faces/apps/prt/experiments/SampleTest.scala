/*
 * Plots a fixed spherical grid of unit directions onto an equirectangular image, showing how the
 * samples spread over azimuth and polar angle.
 */
package faces.apps.prt.experiments

import faces.apps.prt.ui.InteractiveApp
import faces.render.prt.numerics.VectorsOnUnitSphere
import javax.swing.JFrame
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.render.BlendingBuffer

object SampleTest extends JFrame with InteractiveApp {

  val samples = VectorsOnUnitSphere(99225, VectorsOnUnitSphere.SphericalGrid)

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    val buffer = new BlendingBuffer(w, h, RGBA.BlackTransparent)

    // project each sample direction onto the image via its spherical angles
    for (s <- VectorsOnUnitSphere.toIndexedSeq(samples)) {
      val sphericalY = math.atan2(s.y, s.x).toFloat
      val sphericalX = math.acos(s.z).toFloat

      // Azimuth from atan2 lies in [-π, π]; shifting by π and dividing by 2π maps it to [0, 1], so
      // a +y direction (azimuth π/2) lands at 0.75·w.
      val x = ((sphericalY + math.Pi) / 2.0 / math.Pi * w).toInt
      // Polar angle from acos lies in [0, π], so z = 1 maps to row 0 and the equator to h/2.
      val y = ((sphericalX) / math.Pi * h).toInt
      buffer.update(x, y, 0.0, RGBA(1.0, 1.3))
    }

    buffer.toImage
  }

}
