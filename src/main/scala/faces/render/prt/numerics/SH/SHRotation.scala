package faces.render.prt.numerics.SH

import breeze.linalg.{DenseMatrix, DenseVector, pinv}
import scalismo.faces.render.{InvertibleTransform3D, Rotation3D}
import scalismo.geometry.{Point, Vector, Vector3D, _3D}

import scala.collection.concurrent.TrieMap

/**
  * Rotation of real SH coefficient vectors: `SHRotation(R) * project(v, n) == project(R v, n)`, i.e. the coefficients
  * of f become those of f∘Rᵀ. Each band l is an invariant subspace, so its block M_l follows exactly from
  * Y_l(R d_k) = M_l Y_l(d_k) over fixed directions d_k (least squares, exact); this also holds for det R = −1.
  */
class SHRotation(val rotation: DenseMatrix[Double]) {
  private val cache = TrieMap[Int, DenseMatrix[Double]]()

  /** Block-diagonal bands²×bands² matrix. */
  def fullMatrix(bands: Int): DenseMatrix[Double] = cache.getOrElseUpdate(bands, {
    val rotated = SHRotation.directions.map(d => project(Vector[_3D]((rotation * d.toBreezeVector).data), bands))
    val m = DenseMatrix.zeros[Double](bands * bands, bands * bands)
    for (l <- 0 until bands) {
      val band = l * l until (l + 1) * (l + 1)
      val b = DenseMatrix.tabulate(band.size, rotated.size)((i, k) => rotated(k)(band(i)))
      m(band, band) := b * SHRotation.basisPinv(bands)(l)
    }
    m
  })

  def *(sh: DenseVector[Double]): DenseVector[Double] = fullMatrix(math.sqrt(sh.length).toInt) * sh
  def apply(sh: DenseVector[Double]): DenseVector[Double] = this * sh
  def *(other: SHRotation): SHRotation = new SHRotation(rotation * other.rotation)
}

object SHRotation {
  // 16 fixed directions on a golden-angle spiral: enough for every band up to l = 4 (9 functions)
  private val directions = IndexedSeq.tabulate(16) { k =>
    val z = 1 - (2 * k + 1) / 16.0
    val r = math.sqrt(1 - z * z)
    Vector3D(r * math.cos(2.39996 * k), r * math.sin(2.39996 * k), z)
  }
  // per band count: pseudo-inverses of the (2l+1)×16 basis matrices A_l = [Y_l(d_k)]
  private val pinvCache = TrieMap[Int, IndexedSeq[DenseMatrix[Double]]]()
  private def basisPinv(bands: Int): IndexedSeq[DenseMatrix[Double]] = pinvCache.getOrElseUpdate(bands, {
    val basis = directions.map(project(_, bands))
    (0 until bands).map(l => pinv(DenseMatrix.tabulate(2 * l + 1, directions.size)((i, k) => basis(k)(l * l + i))))
  })

  def apply(rotation: DenseMatrix[Double]): SHRotation = new SHRotation(rotation)
  def apply(rotation: Rotation3D): SHRotation = new SHRotation(rotation.rotationMatrix.toBreezeMatrix)

  /** Rotation part of a transform: columns normalize(t(e_k) − t(0)), which drops translation and uniform scaling. */
  def apply(t: InvertibleTransform3D): SHRotation = {
    val o = t(Point(0, 0, 0))
    val columns = Seq(Point(1, 0, 0), Point(0, 1, 0), Point(0, 0, 1)).map(e => (t(e) - o).normalize.toBreezeVector)
    new SHRotation(DenseMatrix.tabulate(3, 3)((i, k) => columns(k)(i)))
  }

  /** Euler angles as scalismo-faces' `Rotation3D.fromEulerXYZ`. */
  def apply(a: Double, b: Double, c: Double): SHRotation = SHRotation(Rotation3D.fromEulerXYZ(a, b, c))
}
