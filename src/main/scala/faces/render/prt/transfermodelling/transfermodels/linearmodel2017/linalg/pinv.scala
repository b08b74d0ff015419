package faces.render.prt.transfermodelling.transfermodels.linearmodel2017.linalg

import breeze.linalg.{DenseMatrix, DenseVector, diag, svd}

/** Moore–Penrose pseudo-inverse; singular values up to the absolute tolerance count as zero. */
object pinv {
  def apply(m: DenseMatrix[Double], tol: Double): DenseMatrix[Double] = {
    val svd.SVD(u, s, vt) = svd(m)
    pinvFromSVD(u, s, vt, tol)
  }

  /** A⁺ = V·diag(σ⁺)·Uᵀ over the first min(rows, cols) singular triplets. */
  def pinvFromSVD(u: DenseMatrix[Double], s: DenseVector[Double], vt: DenseMatrix[Double], tol: Double): DenseMatrix[Double] = {
    val k = s.length
    vt(0 until k, ::).t * diag(s.map(x => if (x > tol) 1 / x else 0.0)) * u(::, 0 until k).t
  }
}
