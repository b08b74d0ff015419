// Stand-in for scalismo-faces scalismo.faces.momo.PancakeDLRGP: a low-rank Gaussian model over a point domain,
// 3 values per point (x,y,z or r,g,b) flattened as [v0x, v0y, v0z, v1x, ...]:
// instance(a) = mean + basis * diag(stddev) * a, with standard-normal coefficients a.
package scalismo.faces.momo

import breeze.linalg.{DenseMatrix, DenseVector, eigSym}
import breeze.numerics.sqrt
import scalismo.common.PointId
import scalismo.geometry.{Dim, Point, _3D}
import scalismo.statisticalmodel.{DiscreteLowRankGaussianProcess, MultivariateNormalDistribution}

case class PancakeDLRGP[+D <: Dim, DDomain, +Value](gpModel: DiscreteLowRankGaussianProcess[D, DDomain, Value]) {
  def rank: Int = gpModel.variance.length
  def variance: DenseVector[Double] = gpModel.variance
  private def basis: DenseMatrix[Double] = gpModel.basisMatrix(::, 0 until rank) // a view, no copy
  private lazy val stddev: DenseVector[Double] = sqrt(variance)
  private lazy val gram: DenseMatrix[Double] = { val d = breeze.linalg.diag(stddev); d * (basis.t * basis) * d }

  /** Standard normal over the coefficients. */
  lazy val coefficientsDistribution: MultivariateNormalDistribution =
    MultivariateNormalDistribution(DenseVector.zeros[Double](rank), DenseMatrix.eye[Double](rank))

  /** Flat instance; shorter coefficient vectors are zero-padded, longer ones truncated. */
  def instanceVector(c: DenseVector[Double]): DenseVector[Double] =
    if (rank == 0) gpModel.meanVector.copy
    else gpModel.meanVector + basis * DenseVector.tabulate(rank)(i => if (i < c.length) stddev(i) * c(i) else 0.0)

  /** Least-squares coefficients of a flat instance. */
  def coefficients(v: DenseVector[Double]): DenseVector[Double] =
    if (rank == 0) DenseVector.zeros[Double](0) else gram \ (stddev *:* (basis.t * (v - gpModel.meanVector)))

  def truncate(n: Int): PancakeDLRGP[D, DDomain, Value] = {
    val k = math.min(n, rank)
    PancakeDLRGP(DiscreteLowRankGaussianProcess[D, DDomain, Value](gpModel.domain, gpModel.meanVector,
      gpModel.variance(0 until k).copy, gpModel.basisMatrix(::, 0 until k).copy))
  }

  /** Gaussian-process regression on observed points with isotropic noise sdev, as a model of the same rank. */
  def posterior(trainingData: IndexedSeq[(PointId, Point[_3D])], sdev: Double): PancakeDLRGP[D, DDomain, Value] = {
    val rows = trainingData.flatMap { case (id, _) => (0 until 3).map(3 * id.id + _) }
    val y = DenseVector(trainingData.flatMap { case (_, p) => p.toArray }.toArray)
    val b = DenseMatrix.tabulate(rows.length, rank)((r, c) => basis(rows(r), c) * stddev(c))
    val m = DenseVector(rows.map(gpModel.meanVector(_)).toArray)
    val s2 = sdev * sdev
    val cov = breeze.linalg.inv(DenseMatrix.eye[Double](rank) + (b.t * b) / s2) // coefficient posterior covariance
    val mu = cov * (b.t * (y - m)) / s2
    val eig = eigSym((cov + cov.t) * 0.5)
    val newBasis = basis * (breeze.linalg.diag(stddev) * eig.eigenvectors)
    val order = (0 until rank).sortBy(i => -eig.eigenvalues(i))
    PancakeDLRGP(DiscreteLowRankGaussianProcess[D, DDomain, Value](gpModel.domain, gpModel.meanVector + basis * (stddev *:* mu),
      DenseVector(order.map(i => math.max(eig.eigenvalues(i), 0.0)).toArray),
      DenseMatrix.horzcat(order.map(i => newBasis(::, i).toDenseMatrix.t): _*)))
  }
}
