/*
 * Scores how far an actual coefficient matrix lies from a target: Frobenius norms of their
 * difference, plain or divided by element count, and ambient errors from column 0 only, whose
 * maximum projects that column's difference onto SH values at lazily built projection samples.
 */
package faces.apps.prt.experiments.pca

import breeze.linalg.{DenseMatrix, DenseVector}
import breeze.numerics.sqrt
import faces.render.prt.numerics.SH.{SHProjectionSample, SHProjectionSamples}

object TransferErrorMeasures {

  private def getAmbientError(actual: DenseMatrix[Double], target: DenseMatrix[Double]): DenseVector[Double] = {
    import breeze.linalg._
    actual(::, 0) - target(::, 0)
  }

  private lazy val shSamples = SHProjectionSamples(400, 5)

  def frobenius(actual: DenseMatrix[Double], target: DenseMatrix[Double]): Double = sqrt((actual - target).valuesIterator.map(a => a * a).sum)

  def frobeniusScaled(actual: DenseMatrix[Double], target: DenseMatrix[Double]): Double = {
    val error = sqrt((actual - target).valuesIterator.map(a => a * a).sum)
    // For a 2x3 pair whose difference has norm 6, this returns 6 / 6 = 1.
    error / actual.size
  }

  def ambientErrorAverage(actual: DenseMatrix[Double], target: DenseMatrix[Double]): Double = {
    val ambientError = getAmbientError(actual, target)
    // Only the first entry of column 0's difference is kept, as its absolute value.
    ambientError(0).abs
  }

  // largest absolute error of the ambient coefficients over all SH projection sample directions
  def ambientErrorMaximum(actual: DenseMatrix[Double], target: DenseMatrix[Double]): Double = {
    val ambientError = getAmbientError(actual, target)
    val sampleToError = {sample: SHProjectionSample => (sample.sh dot ambientError).abs}
    val maxSample = shSamples.maxBy(sampleToError)
    sampleToError(maxSample)
  }

}
