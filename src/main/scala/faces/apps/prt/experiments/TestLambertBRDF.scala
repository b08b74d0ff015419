package faces.apps.prt.experiments

import scalismo.faces.render.BRDF
import scalismo.geometry._
import scala.math.Pi

// - - - - - BRDFs for testing and internal use - - - - -

object TestLambertBRDF extends BRDF[Double] {
  override def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double = {
    // Light below the surface gives 0; the 1/pi factor normalises reflected energy.
    math.max(lightDirection.z, 0.0) / Pi.toFloat // TODO does z correspond to "cos(theta)" here? guessing..
  }
}
