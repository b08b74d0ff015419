package faces.apps.prt.experiments.momo.transfermodelling

import breeze.linalg.DenseMatrix
import faces.render.prt.utils.Interpolators
import scalismo.faces.momo.{MoMoBasic, MoMoCoefficients}
import scalismo.mesh.SurfacePointProperty

/**
  * Convenience transfer data provider that holds a constant transfer function
  */
case class ConstantTransferProvider(momo: MoMoBasic, data: IndexedSeq[DenseMatrix[Double]]) extends TransferDataProvider {
  //define constant function
  private val property = new SurfacePointProperty(momo.referenceMesh.triangulation, data)(Interpolators.DenseMatrixInterpolator)
  /**
   * Coefficients are ignored: every call returns the same property, built once from data on the
   * reference mesh triangulation.
   */
  override def apply(coefficients: MoMoCoefficients): SurfacePointProperty[DenseMatrix[Double]] = property
}
