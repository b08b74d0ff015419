/*
 * Fits, by least squares, a matrix M so that M times each feature-extended input comes close to
 * its paired output. Each input becomes a matrix column through the feature functions, pinv
 * inverts that matrix, and the outputs laid out as columns are multiplied by the inverse. A
 * precomputed inverse can be reused for further output sets.
 */
package faces.apps.prt.experiments.linalg

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.linalg.pinv

object LinearRegression {

  import pinv._

  val defaultInvThreshold = 1e-12
  /**
   * The default features give an affine fit: a 3-vector becomes 4 entries ending in 1, so the last
   * result column is the offset.
   */
  val vectorMappingLinearFit: Seq[DenseVector[Double] => DenseVector[Double]] = Seq(
    identity(_: DenseVector[Double]),
    _ => DenseVector(1d))

  def apply(
             va: Seq[DenseVector[Double]],
             vb: Seq[DenseVector[Double]],
             fv: Seq[DenseVector[Double] => DenseVector[Double]],
             invThreshold : Double)
  : DenseMatrix[Double] =
    apply(pinv(buildMatrixFromColumns(va, fv), invThreshold), vb)

  def apply(
             AInv : DenseMatrix[Double],
             vb: Seq[DenseVector[Double]])
  : DenseMatrix[Double] =
    // vb must pair with va in order; m-dimensional outputs over n samples give m x n, times the n
    // x k inverse gives m x k.
    DenseVector.horzcat(vb: _*) * AInv

  def buildMatrixFromColumns(
                              va: Seq[DenseVector[Double]],
                              fv: Seq[DenseVector[Double] => DenseVector[Double]] = vectorMappingLinearFit)
  : DenseMatrix[Double] = {
    val extendedVectors = for (v <- va) yield {
      DenseVector.vertcat(fv.map(f => f(v)): _*)
    }
    DenseVector.horzcat(extendedVectors: _*)
  }

}

case class LinearRegression(
                             val fv: Seq[DenseVector[Double] => DenseVector[Double]] = LinearRegression.vectorMappingLinearFit,
                             val inverseThreshold: Double = LinearRegression.defaultInvThreshold) {

  def apply(
             va: Seq[DenseVector[Double]],
             vb: Seq[DenseVector[Double]]
           ): DenseMatrix[Double] = LinearRegression(va, vb, fv, inverseThreshold)

  def apply(
             AInv: DenseMatrix[Double],
             vb: Seq[DenseVector[Double]]
           ): DenseMatrix[Double] = LinearRegression(AInv, vb)

  def buildMatrixFromColumns(va: Seq[DenseVector[Double]]): DenseMatrix[Double] =
    LinearRegression.buildMatrixFromColumns(va, fv)

}
