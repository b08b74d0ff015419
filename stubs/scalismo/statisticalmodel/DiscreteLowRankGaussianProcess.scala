// Stand-in for scalismo scalismo.statisticalmodel: a discrete low-rank Gaussian process (data only:
// mean, per-component variance and basis over a domain) and a multivariate normal distribution.
// D and Value are phantom type parameters (covariant, so a process built without them fits any use).
package scalismo.statisticalmodel

import breeze.linalg.{DenseMatrix, DenseVector, cholesky}
import scalismo.utils.Random

case class DiscreteLowRankGaussianProcess[+D, DDomain, +Value](domain: DDomain, meanVector: DenseVector[Double],
  variance: DenseVector[Double], basisMatrix: DenseMatrix[Double])

/** N(mean, cov); samples are mean + L z with cov = L L^T (Cholesky) and z standard normal. */
case class MultivariateNormalDistribution(mean: DenseVector[Double], cov: DenseMatrix[Double]) {
  private lazy val l = cholesky(cov)
  def sample()(implicit r: Random): DenseVector[Double] =
    mean + l * DenseVector.fill(mean.length)(r.scalaRandom.nextGaussian())
  def sample(r: Random)(implicit d: DummyImplicit): DenseVector[Double] = sample()(r)
}
