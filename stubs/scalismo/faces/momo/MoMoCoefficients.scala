// Stand-in for scalismo-faces scalismo.faces.momo.MoMoCoefficients: shape, colour and expression coefficient vectors.
package scalismo.faces.momo

import breeze.linalg.DenseVector

/**
 * Shape, colour and expression coefficients; +, - and * act element-wise on all three vectors.
 */
case class MoMoCoefficients(shape: DenseVector[Double], color: DenseVector[Double], expression: DenseVector[Double]) {
  def *(f: Double): MoMoCoefficients = MoMoCoefficients(shape * f, color * f, expression * f)
  def +(that: MoMoCoefficients): MoMoCoefficients =
    MoMoCoefficients(shape + that.shape, color + that.color, expression + that.expression)
  def -(that: MoMoCoefficients): MoMoCoefficients = this + that * -1.0
}

object MoMoCoefficients {
  def apply(shape: IndexedSeq[Double], color: IndexedSeq[Double]): MoMoCoefficients = apply(shape, color, IndexedSeq.empty[Double])
  def apply(shape: IndexedSeq[Double], color: IndexedSeq[Double], expression: IndexedSeq[Double]): MoMoCoefficients =
    new MoMoCoefficients(DenseVector(shape.toArray), DenseVector(color.toArray), DenseVector(expression.toArray))
}
