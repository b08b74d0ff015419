package faces.apps.prt.experiments.momo.transfermodelling

import breeze.linalg.DenseMatrix
import scalismo.mesh.SurfacePointProperty
import scalismo.faces.momo.MoMoCoefficients

/** Interface for objects that provide texture transfer data (per-vertex transfer matrices)
  * for arbitrary points in coefficient space.
  *
  * Any interpolation / nearest neighbor / thin plate spline / ... approach should implement this interface.
  */
trait TransferDataProvider {
  /**
   * Returns a transfer matrix for every point of the model's reference mesh.
   */
  def apply(coefficients: MoMoCoefficients): SurfacePointProperty[DenseMatrix[Double]]
}
