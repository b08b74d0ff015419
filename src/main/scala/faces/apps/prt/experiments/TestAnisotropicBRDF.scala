/*
 * Evaluates an anisotropic reflectance for a light and view direction given in a local frame where
 * z is the surface normal and x and y are the tangent axes. alphaX and alphaY set how sharp the
 * highlight is along x and along y. Since rs is fixed at 1, only the specular term contributes.
 */
package faces.apps.prt.experiments

import scalismo.faces.render.BRDF
import scalismo.geometry._
import scala.math.Pi

// anisotropic BRDF model
case class TestAnisotropicBRDF(val alphaX : Double = 50.0, val alphaY : Double = 2.0) extends BRDF[Double] {
  override def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double = {

    val h = (viewDirection + lightDirection).normalize
    val dotNV = viewDirection.z
    val dotNL = lightDirection.z
    val dotNH = h.z
    val dotVH = h dot viewDirection
    val dotHL = h dot lightDirection
    val dotHT = h.x
    val dotHB = h.y

    // rs = 1.0 turns off the diffuse part pd
    val rs : Float = 1.0f
    val pd = (28.0 / (23.0 * Pi)) * (1 - rs) * (1.0 - math.pow(1.0 - 0.5 * dotNL, 5.0)) * (1.0 - math.pow(1.0 - 0.5 * dotNV, 5.0))
    // When h lies on the normal, both the numerator and 1 - dotNH² are 0, so the result is NaN,
    // which is later returned as 0.
    val e = (alphaX * dotHT * dotHT + alphaY * dotHB * dotHB) / (1.0 - dotNH * dotNH)
    val n = math.sqrt((alphaX + 1.0) * (alphaY + 1.0)) * math.pow(dotNH, e)
    val d = (8.0 * Pi * dotVH) * math.max(dotNL, dotNV)
    val ps = rs * (n / d) * (rs + (1.0 - rs) * math.pow(1.0 - dotHL, 5.0))

    val q = pd + ps
    if (q.isNaN) 0.0 else q
  }
}
