// Stand-in for scalismo-faces scalismo.faces.numerics: real spherical harmonics of any band.
// Index i = l*l + l + m (-l <= m <= l). Y_l^0 = K_l^0 P_l^0(cos t), Y_l^m = sqrt(2) K_l^m cos(m p) P_l^m(cos t) (m > 0),
// Y_l^-m = sqrt(2) K_l^m sin(m p) P_l^m(cos t), K_l^m = sqrt((2l+1)/(4 pi) (l-m)!/(l+m)!), t = polar angle from +z,
// p = atan2(y, x), P_l^m without the Condon-Shortley phase. Band 1: i=1 = N1*y, i=2 = N1*z, i=3 = N1*x (unit vectors).
package scalismo.faces.numerics

import scalismo.geometry.{Vector, _3D}

case class SHIndex(i: Int) {
  val l: Int = math.sqrt(i.toDouble).toInt
  val m: Int = i - l * l - l
}

object SphericalHarmonics {
  val N1: Double = math.sqrt(3.0 / (4 * math.Pi))

  /** Associated Legendre P_l^m(z), m >= 0, by the standard recurrences in l. */
  private def legendre(l: Int, m: Int, z: Double): Double = {
    var pmm = 1.0
    val s = math.sqrt(math.max(0.0, 1 - z * z))
    for (k <- 1 to m) pmm *= (2 * k - 1) * s
    if (l == m) pmm
    else {
      var p0 = pmm
      var p1 = z * (2 * m + 1) * pmm
      for (ll <- m + 2 to l) { val p2 = ((2 * ll - 1) * z * p1 - (ll + m - 1) * p0) / (ll - m); p0 = p1; p1 = p2 }
      p1
    }
  }

  /** Y_i at the direction of v (v need not be unit length). */
  def shBasisFunctionDirect(i: Int, v: Vector[_3D]): Double = {
    val idx = SHIndex(i)
    val (l, m) = (idx.l, math.abs(idx.m))
    val n = v.norm
    val (x, y, z) = (v.x / n, v.y / n, v.z / n)
    var ratio = 1.0 // (l-m)!/(l+m)!
    for (k <- l - m + 1 to l + m) ratio /= k
    val k = math.sqrt((2 * l + 1) / (4 * math.Pi) * ratio)
    val phi = math.atan2(y, x)
    val p = legendre(l, m, z)
    if (idx.m == 0) k * p
    else if (idx.m > 0) math.sqrt(2) * k * math.cos(m * phi) * p
    else math.sqrt(2) * k * math.sin(m * phi) * p
  }

  def shBasisFunction(i: Int): Vector[_3D] => Double = v => shBasisFunctionDirect(i, v)
}
