// Stand-in for scalismo-faces scalismo.faces.parameters.SphericalHarmonicsLight: environment light as real SH
// coefficients (index i = l^2 + l + m, basis of scalismo.faces.numerics.SphericalHarmonics), one Vector (r, g, b) each.
// Lambert shading of normal n: sum_i lambertKernel(i) c_i Y_i(n) (kernel 1 in band 0: coefficient sqrt(4 pi) = light 1).
package scalismo.faces.parameters

import breeze.linalg.DenseVector
import scalismo.faces.color.RGB
import scalismo.faces.numerics.{SHIndex, SphericalHarmonics}
import scalismo.geometry.{Vector, _3D}

case class SphericalHarmonicsLight(coefficients: IndexedSeq[Vector[_3D]])

object SphericalHarmonicsLight {
  private val band0 = math.sqrt(4 * math.Pi)
  private val kernel = IndexedSeq(1.0, 0.66625, 0.2490625, 0.0014574252, 0.04387622679) // the project's Lambert kernel

  /** Normalised Lambert convolution kernel of coefficient i (0 from band 5 on). */
  def lambertKernel(i: Int): Double = kernel.lift(SHIndex(i).l).getOrElse(0.0)

  /** Uniform white light: Lambert shading 1 everywhere. */
  val ambientWhite: SphericalHarmonicsLight = SphericalHarmonicsLight(IndexedSeq(Vector(band0, band0, band0)))

  /** Shading ~ ambient + diffuse * max(0, n.direction), 3 bands (9 coefficients). */
  def fromAmbientDiffuse(ambient: RGB, diffuse: RGB, direction: Vector[_3D]): SphericalHarmonicsLight =
    SphericalHarmonicsLight((0 until 9).map { i =>
      val y = math.Pi * SphericalHarmonics.shBasisFunctionDirect(i, direction)
      Vector(diffuse.r * y, diffuse.g * y, diffuse.b * y) + (if (i == 0) ambient.toVector * band0 else Vector(0, 0, 0))
    })

  /** Soft light from the front (+z, towards the camera). */
  val frontal: SphericalHarmonicsLight = fromAmbientDiffuse(RGB(0.4), RGB(0.6), Vector(0, 0, 1))

  /** Consecutive (r, g, b) triples. */
  def fromBreezeVector(v: DenseVector[Double]): SphericalHarmonicsLight =
    SphericalHarmonicsLight(v.toArray.grouped(3).map(c => Vector(c(0), c(1), c(2))).toIndexedSeq)

  /** Unit direction of the band-1 part (summed over the channels); zero without band 1. */
  def directionFromSHLightIntensity(light: SphericalHarmonicsLight): Vector[_3D] = {
    val s = light.coefficients.map(c => c.x + c.y + c.z).padTo(4, 0.0)
    val d = Vector(s(3), s(1), s(2))
    if (d.norm > 0) d.normalize else d
  }
}
