package faces.apps.prt.experiments.linalg

import breeze.linalg._
import breeze.numerics._

/**
  * Principal Component Analysis (PCA) model.
  * @param u The PCA basis (m x n, column-major).
  * @param s The singular values associated with each basis vector (length n).
  * @param mu The mean vector (length m).
  * @param sampleCount The number of samples used to build the model.
  * @param vectorizer Vectorizer that encodes the raw samples as vectors.
  * @tparam A The type of the raw samples.
  */
case class PCModel[A](mu: DenseVector[Double], u: DenseMatrix[Double], s: DenseVector[Double], sampleCount: Int)
                     (implicit vectorizer: Vectorizer[A]) {

  /**
    * The rank of the PCA model, i.e. the number of basis vectors.
    */
  val rank = s.length

  /**
    * Projects a raw vector into the PCA space.
    */
  def project(x: A): A =
    instance(coefficients(x))

  /**
    * Projects a raw vector into the PCA space, but using only a given number of basis vectors.
    * @param dimensions The dimensionality to use for the projection (i.e. the number of basis vectors).
    */
  def project(x: A, dimensions: Int): A =
    instance(coefficients(x, dimensions))

  /**
    * Computes the PCA coefficients of a raw vector.
    */
  def coefficients(x: A): DenseVector[Double] =
    u.t * (vectorizer(x) - mu)

  /**
    * Computes the PCA coefficients of a raw vector, but only using a given number of basis vectors.
    * @param dimensions The number of basis vectors to use.
    */
  def coefficients(x: A, dimensions: Int): DenseVector[Double] =
    // Dimensions above rank are clamped to rank. A zero or negative value gives an empty vector,
    // which instance turns into the mean.
    coefficients(x)(0 until math.min(dimensions, rank))

  /**
    * Creates an instance given PCA coefficients.
    */
  def instance(c: DenseVector[Double]): A =
    // Padding with zeros puts the missing components at the mean, which is what makes project(x,
    // dimensions) reconstruct from fewer axes.
    vectorizer.unapply(u * ensureLength(c) + mu)

  /**
    * Gets the mean as raw sample.
    */
  def mean: A =
    vectorizer.unapply(mu)

  /**
    * Creates a reduced PCA model using only the first `count` PCA components.
    */
  def reducePrimaryComponents(count: Int): PCModel[A] = {
    // Keeping sampleCount leaves variance and stddev of the kept components unchanged.
    PCModel(mu, u(::, 0 until count), s(0 until count), sampleCount)
  }

  /**
    * Makes sure that a coefficient vector has length `rank` by truncating or padding it
    * with zeros if necessary.
    */
  private def ensureLength(v: DenseVector[Double]): DenseVector[Double] = {
    if (v.length == rank) v
    else if (v.length < rank) DenseVector(v.toArray ++ Array.fill(rank - v.length)(0.0))
    else v(0 until rank)
  }

  /**
    * Variance associated with each principal axis (PCA component).
    */
  val variance = s.map(x => x*x) / (sampleCount - 1.0)

  /**
    * Standard deviation associated with each principal axis (PCA component).
    */
  val stddev = variance.map(sqrt(_))
}

/**
  * Companion object for the [[PCModel]] class.
  */
object PCModel {
  /**
    * Creates a linear PCA model from iterable data and a [[Vectorizer]].
    * @param samples The raw samples used to build the model.
    * @param vectorizer Vectorizer that encodes the raw samples as vectors.
    * @tparam A The type of the raw samples.
    * @return A newly build linear PCA model.
    */
  def apply[A](samples: Traversable[A])(implicit vectorizer: Vectorizer[A])
  : PCModel[A] = {
    // Each encoded sample becomes one column, so all encodings must have the same length m.
    val data = DenseVector.horzcat(samples.map(s => vectorizer(s)).toIndexedSeq : _*)
    val sampleCount = data.cols
    // Sums each row across all columns, giving the per-dimension mean. For samples [1,2] and
    // [3,4], mu is [2,3].
    val mu = sum(data(*, ::)) / (sampleCount.toDouble)
    // Centres every column on mu, so the SVD yields principal axes in u and variance-bearing
    // singular values in s. The right singular vectors are dropped.
    val x = data(::, *) - mu
    val svd.SVD(u, s, _) = svd2(x)
    new PCModel(mu, u, s, sampleCount)
  }

  implicit object DefaultVectorizer extends Vectorizer[DenseVector[Double]] {
    override def apply(data: DenseVector[Double]) = data
    override def unapply(data: DenseVector[Double]) = data
  }
}
