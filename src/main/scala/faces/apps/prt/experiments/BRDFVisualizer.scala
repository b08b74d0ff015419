/*
 * Renders a chart of the spherical-harmonic coefficients tabulated for an analytic specular lobe.
 * render visits every linear index of the mapping, decodes it into grid coordinates and fetches
 * that entry's coefficient array. It paints each coefficient as one pixel whose hue gives its sign
 * and whose brightness gives its magnitude.
 */
package faces.apps.prt.experiments

import faces.apps.prt.ui.InteractiveApp
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import scalismo.faces.color.RGBA
import scalismo.geometry.{Vector, _3D}
import scalismo.faces.image.PixelImage
import scalismo.faces.render.BRDF
import javax.swing._

import scalismo.faces.render.ZBuffer

object BRDFVisualizer extends JFrame with InteractiveApp {

  val brdf = new BRDF[Double] {
    override def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double = {
      val h = (viewDirection + lightDirection).normalize
      val cos = h.z
      // Half-vector cosine to the power 10 times the clamped light cosine, so light and view both
      // along z give 1.
      math.pow(math.max(cos, 0.0), 10.0) * math.max(lightDirection.z, 0.0)
    }
  }

  val r = 60
  val mapping = new TabulatedSHBrdf.DefaultMapping(r * r * 2)
  val tabulatedBrdf = TabulatedSHBrdf(SHBrdf.withCosineTerm(brdf, 1600, 5), mapping)

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    val buffer = new ZBuffer[RGBA](w, h, RGBA.White * 0.05f)
    for (i <- 0 until mapping.indexRange) {
      //visualize 5x5 sh functions for this view-light configuration
      //positive is red, negative is blue (0 would be black)
      val (x, y, z) = mapping.linearIndexTo(i)
      val sh = tabulatedBrdf.apply(i)
      for (j <- 0 until sh.length) {
        // Sign-preserving power of 0.8 then times 10, so 0.01 maps to about 0.25 and faint
        // coefficients stay visible.
        val m = math.signum(sh(j)) * math.pow(math.abs(sh(j)), 0.8f) * 10
        val color =
          if (m < 0)
            RGBA.RGBAInterpolator.blend(RGBA(0, 0, 1, 1), RGBA.White * 0.05f, -m)
          else
            RGBA.RGBAInterpolator.blend(RGBA(1, 0, 0, 1), RGBA.White * 0.05f, m)
        val jx = j%5
        val jy = j/5
        // Each coefficient owns a tile 2r wide and r high, and z shifts the pixel by r within that
        // tile.
        buffer.update(x + z*r + jx*r*2, y + jy*r, -1000, color)
      }
    }
    buffer.toImage
  }
}
