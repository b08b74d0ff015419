package faces.render.prt.numerics.SH

import breeze.linalg.DenseVector
import faces.render.prt.numerics.VectorsOnUnitSphere
import scalismo.faces.numerics.SHIndex
import scalismo.geometry.Vector3D

/** A direction and its SH basis values. */
case class SHProjectionSample(cartesian: Vector3D, sh: DenseVector[Double])

/** Directions with precomputed basis values for projections with `shBands` bands. */
class SHProjectionSamples(val vectors: VectorsOnUnitSphere, val shBands: Int) extends Iterable[SHProjectionSample] {
  val samples: IndexedSeq[SHProjectionSample] = vectors.directions.map(d => SHProjectionSample(d, project(d, shBands)))
  override def iterator: Iterator[SHProjectionSample] = samples.iterator
  override def size: Int = samples.size
}

object SHProjectionSamples {
  /** About n equal-area directions, numBands bands. */
  def apply(n: Int, numBands: Int): SHProjectionSamples =
    new SHProjectionSamples(VectorsOnUnitSphere(n, VectorsOnUnitSphere.SphericalGrid), numBands)
}

/** Zonal harmonics (coefficients with m ≠ 0 are zero). */
case class ZH(zh: DenseVector[Double]) {
  /** Funk–Hecke factors k_i = √(4π/(2l+1))·zh(l² + l): convolving with this kernel multiplies band l by k_l. */
  def asConvolution(): DenseVector[Double] = DenseVector.tabulate(zh.length) { i =>
    val l = SHIndex(i).l
    math.sqrt(4 * math.Pi / (2 * l + 1)) * zh(l * l + l)
  }
}
