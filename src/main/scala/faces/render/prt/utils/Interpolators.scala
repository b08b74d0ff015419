package faces.render.prt.utils

import breeze.linalg.{DenseMatrix, DenseVector}
import scalismo.numerics.ValueInterpolator

/** Interpolators for breeze values; blend(a, b, l) = a·l + b·(1 − l). */
object Interpolators {
  implicit object DenseMatrixInterpolator extends ValueInterpolator[DenseMatrix[Double]] {
    override def blend(a: DenseMatrix[Double], b: DenseMatrix[Double], l: Double): DenseMatrix[Double] = a * l + b * (1 - l)
  }

  implicit object DenseVectorInterpolator extends ValueInterpolator[DenseVector[Double]] {
    override def blend(a: DenseVector[Double], b: DenseVector[Double], l: Double): DenseVector[Double] = a * l + b * (1 - l)
  }

  /** For values that cannot be blended: picks the value with the larger (largest) weight. */
  class ConstantInterpolator[A]() extends ValueInterpolator[A] {
    override def blend(a: A, b: A, l: Double): A = if (l >= 0.5) a else b
    override def barycentricInterpolation(v1: A, f1: Double, v2: A, f2: Double, v3: A, f3: Double): A =
      if (f1 >= f2 && f1 >= f3) v1 else if (f2 >= f3) v2 else v3
  }
}
