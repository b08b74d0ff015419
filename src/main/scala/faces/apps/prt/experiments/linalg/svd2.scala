/*
 * Computes a thin singular value decomposition of a Double matrix by passing a copy to LAPACK
 * dgesvd, which fills preallocated U and singular-value buffers in place. Calls to svd2(mat) reach
 * it through the implicit Impl, and the returned SVD has a null Vt.
 */
package faces.apps.prt.experiments.linalg

import breeze.generic.UFunc
import breeze.linalg._
import breeze.linalg.svd.SVD
import com.github.fommil.netlib.LAPACK.{getInstance => lapack}
import org.netlib.util.intW

import scala.math.{max, min}

// TODO currently only working with Double matrices

object svd2 extends UFunc {

  type DenseSVD = SVD[DenseMatrix[Double], DenseVector[Double]]

  implicit object Svd_DM_Impl extends Impl[DenseMatrix[Double], DenseSVD] {
    def apply(mat: DenseMatrix[Double]): DenseSVD = {
      doSVD_Double(mat)
    }
  }

  private def doSVD_Double(mat: DenseMatrix[Double]): DenseSVD = {
    if (mat.cols == 0 || mat.rows == 0) {
      throw new MatrixEmptyException()
    }

    val m = mat.rows
    val n = mat.cols

    val S = DenseVector.zeros[Double](min(m, n))
    // With JOBU "S", LAPACK writes only the first min(m, n) left singular vectors, column-major,
    // into this m-row buffer.
    val U = DenseMatrix.zeros[Double](m, min(m, n))
    // For a 4 by 2 matrix: 3*2*2 + max(4, 4*4+8) = 12 + 24 = 36 doubles.
    val workSize = (3
      * min(m, n)
      * min(m, n)
      + max(max(m, n), 4 * min(m, n) * min(m, n) + 4 * min(m, n)));
    val work = new Array[Double](workSize);
    val info = new intW(0);

    // V^T is not computed (JOBVT = "N")
    val Vt: DenseMatrix[Double] = null
    // dgesvd overwrites its input array, so working on a copy leaves the caller's matrix
    // unchanged.
    val cm = copy(mat)
    val LDVT = min(m, n)

    lapack.dgesvd(
      "S", "N",
      m, n,
      cm.data,
      max(1, m), S.data,
      U.data,
      max(1, m),
      null,
      LDVT,
      work, work.length, info);

    if (info.`val` > 0) {
      throw new NotConvergedException(
        NotConvergedException.Iterations
      );
    } else if (info.`val` < 0) {
      throw new IllegalArgumentException();
    }

    new SVD(U, S, Vt)
  }
}
