package faces.render.prt.transfermodelling.transfermodels.linearmodel2017

import breeze.linalg.{DenseVector, linspace}
import scalismo.faces.momo.MoMoCoefficients

object CoefficientGrid {

  /** Cartesian product of sequences */
  private def cartesianProduct[A](ranges: Seq[Seq[A]]): Seq[Seq[A]] = {
    // First dimension varies fastest. Empty input gives one empty combination; any empty inner
    // sequence gives no combinations at all.
    ranges.foldLeft(Seq(Seq.empty[A])) {
      (a: Seq[Seq[A]], b: Seq[A]) => for (v: A <- b; x: Seq[A] <- a) yield x :+ v
    }
  }

  private def symmetricLinearSpace(count: Int, range: Double): Seq[Double] = {
    // Both endpoints are included, so count 2 gives only -2 and 2 (no zero), count 3 gives -2, 0,
    // 2.
    linspace(-range, range, count).data.toSeq
  }

  private def symmetricLinearSpace(repetitions: Int, count: Int, range: Double): Seq[Seq[Double]] = {
    Seq.fill(repetitions)(symmetricLinearSpace(count, range))
  }

  /** Converts sequence to breeze dense vector */
  private def seq2Vector(seq: Seq[Double]) = DenseVector[Double](seq: _*)

  /**
   * Named arguments bind by name, not position. This grid has 15 × 15 = 225 points.
   */
  val sampling_15p2_15p2 = symmetricLinearSpace(count = 15, repetitions = 2, range = 2.0)
  val sampling_6p2_6p2_6p2 = symmetricLinearSpace(count = 6, repetitions = 3, range = 2.0)
  val sampling_2p2_2p2_2p2 = symmetricLinearSpace(count = 2, repetitions = 3, range = 2.0)
  val sampling_3p2_3p2_3p2 = symmetricLinearSpace(count = 3, repetitions = 3, range = 2.0)
  val sampling_3p2_3p2_3p2_3p2 = symmetricLinearSpace(count = 3, repetitions = 4, range = 2.0)
  /**
   * 2^13 = 8192 points.
   */
  val sampling_2p2_13d = symmetricLinearSpace(count = 2, repetitions = 13, range = 2.0)
  val sampling_2p2_2p2_2p2_2p2_2p2 = symmetricLinearSpace(count = 2, repetitions = 5, range = 2.0)
  /**
   * 4 × 81 = 324 points.
   */
  val sampling_2p2_2p2_3p2_3p2_3p2_3p2 =
    symmetricLinearSpace(count = 2, repetitions = 2, range = 2.0) ++
    symmetricLinearSpace(count = 3, repetitions = 4, range = 2.0)
  val sampling_2p2_2p2_3p2_3p2_3p2_3p2_3p2 =
    symmetricLinearSpace(count = 2, repetitions = 2, range = 2.0) ++
    symmetricLinearSpace(count = 3, repetitions = 5, range = 2.0)

  /**
    * Returns a sequence of MoMoCoefficients following a cartesian grid
    *
    * In shape space e.g. a grid could have the following form:
    * {{{
    * shapeValues = Seq(
    * Seq(-1, 0, 1), // all permutations of the 3 values for first dimension
    * Seq(-2, 0, 2))  // all permutations of the 3 values for second dimension
    * }}}
    *
    * @param shapeRanges Grid values per shape dimension
    * @param expressionRanges Grid values per expression dimension
    * @param colorRanges Grid values per color dimension
    * @return Cartesian product of grid values, i.e. set of all MoMoCoefficients which can be created from grid values
    */
  def apply(
    shapeRanges: Seq[Seq[Double]] = Seq(Seq(0.0)),
    expressionRanges: Seq[Seq[Double]] = Seq(Seq(0.0)),
    colorRanges: Seq[Seq[Double]] = Seq(Seq(0.0))
  ): Seq[MoMoCoefficients] = {
    val shapeParameters = cartesianProduct(shapeRanges).map(seq => seq2Vector(seq))
    val expressionParameters = cartesianProduct(expressionRanges).map(seq => seq2Vector(seq))
    val colorParameters = cartesianProduct(colorRanges).map(seq => seq2Vector(seq))
    val parameterRanges = Seq(shapeParameters, expressionParameters, colorParameters)
    // Each p holds shape, expression and color vectors in that order. The total is the product of
    // the three counts, with shape varying fastest.
    cartesianProduct(parameterRanges).map(p => new MoMoCoefficients(p.head, p(2), p(1)))
  }
}
