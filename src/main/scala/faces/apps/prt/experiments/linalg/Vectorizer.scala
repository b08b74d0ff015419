package faces.apps.prt.experiments.linalg

import breeze.linalg._

/**
  * Trait that encodes and decodes samples of type `A` into its vector representation.
  * @tparam A The type of the raw samples.
  */
trait Vectorizer[A] {
  /**
    * Encodes a given sample.
    * @param data The data to encode.
    * @return Encoded vector representing the raw data.
    */
  def apply(data: A): DenseVector[Double]

  /**
    * Decodes a given vector.
    * @param data The data to decode.
    * @return Decoded raw sample.
    */
  def unapply(data: DenseVector[Double]): A
}
