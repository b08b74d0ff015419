/*
 * Checks pinv on a rank-one 3×2 matrix against three Penrose conditions within 1e-9. It also
 * checks that a matrix whose singular values both lie under the 1e-12 tolerance maps to all zeros.
 */
package faces.render.prt.transfermodelling.transfermodels.linearmodel2017.linalg

import breeze.linalg.DenseMatrix
import org.junit.Assert._
import org.junit.Test

class PinvTest {
  @Test def pseudoInverseOfARankDeficientMatrix(): Unit = {
    val a = DenseMatrix((1.0, 2.0), (2.0, 4.0), (3.0, 6.0)) // rank 1
    val p = pinv(a, 1e-12)
    assertEquals(2, p.rows)
    assertArrayEquals(a.data, (a * p * a).data, 1e-9)
    assertArrayEquals(p.data, (p * a * p).data, 1e-9)
    assertArrayEquals((a * p).data, (a * p).t.data, 1e-9) // A·A⁺ symmetric
    assertArrayEquals(Array(0.0, 0, 0, 0), pinv(DenseMatrix((1e-13, 0.0), (0.0, 1e-13)), 1e-12).data, 0) // below tolerance
  }
}
