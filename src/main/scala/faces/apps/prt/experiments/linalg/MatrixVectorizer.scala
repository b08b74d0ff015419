/*
 * Flattens a matrix into a vector over its column-major backing array, and reshapes a vector of
 * rows*cols entries back into a rows x cols matrix.
 */
package faces.apps.prt.experiments.linalg

import breeze.linalg.{DenseMatrix, DenseVector}

case class MatrixVectorizer(val rows: Int, val cols: Int) extends Vectorizer[DenseMatrix[Double]] {
  override def apply(data: DenseMatrix[Double]): DenseVector[Double] = new DenseVector(data.data)

  override def unapply(data: DenseVector[Double]): DenseMatrix[Double] = new DenseMatrix(rows, cols, data.data)
}

object MatrixVectorizer {
  def apply(m: DenseMatrix[Double]): MatrixVectorizer =
    new MatrixVectorizer(m.rows, m.cols)
}
