package faces.apps.prt.experiments.momo.transfermodelling

import breeze.linalg.{DenseMatrix, DenseVector, _}
import breeze.numerics._
import scalismo.mesh.SurfacePointProperty
import scalismo.faces.momo.{MoMoBasic, MoMoCoefficients}

/** Provides PRT transfer data using nearest neighbor search.
  * This is not the most efficient implementation for large data sets ... */
class NearestNeighborTransferDataProvider(val momo: MoMoBasic,
                                          val data: IndexedSeq[(MoMoCoefficients, IndexedSeq[DenseMatrix[Double]])])
  extends TransferDataProvider with TransferDataProviderHelper {

  // scaling of momo coefficients to normalize variance
  val scale: DenseVector[Double] = DenseVector.vertcat(
    sqrt(momo.shape.variance),
    sqrt(momo.color.variance)
  )

  /**
   * Each component difference is weighted by the square root of its model variance. If several
   * data points tie, minBy keeps the first, and empty data throws. The matrices are wrapped per
   * point by the helper's implicit conversion.
   */
  override def apply(coefficients: MoMoCoefficients): SurfacePointProperty[DenseMatrix[Double]] = {
    // get distances between input coefficients and all data points
    val distances = data.map(t => (norm((t._1 - coefficients) *:* scale), t._2))
    // return data with minimal distance
    distances.minBy(_._1)._2
  }

  /**
   * Shape comes before color, in the same order as scale, so the element-wise product lines up.
   */
  implicit private def momo2vector(c: MoMoCoefficients): DenseVector[Double] = DenseVector.vertcat(c.shape, c.color)
}
