package faces.render.prt.transfermodelling.transfermodels.linearmodel2017

import breeze.linalg.DenseVector
import scalismo.faces.momo.MoMoCoefficients

/**
 * Coefficient selectors allow to select which subset of coefficients are visible for another model. This can be used to
 * include subsets of a MoMo model in another part of a model. MoMo coefficients can be converted to DenseVectors in a
 * fixed ordering. Selectors work on these transformed vectors to retrieve a subset of coefficients.
 *
 * Currently only two types of selectors exists:
 *  * Mask selector: A bitmask based coefficient selection, which selects the nth coefficient from shape/color/expression, if
 *  the nth entry in the shape/color/expressionMask is true.
 *  * Range selector: A simple selector, which selects the first n coefficients for shape/color/expression.
 */
trait CoefficientSelector {
  def apply(coefficients: MoMoCoefficients): DenseVector[Double]
  def coefficientCount: Int
  def toMaskSelector: CoefficientSelector.MaskSelector

  // This check runs inside the trait's constructor, before any val in a subclass body is set, so
  // coefficientCount must be computable from constructor parameters alone.
  require(coefficientCount > 0, "Coefficient selectors must select at least one coefficient.")
}

case object CoefficientSelector {

  /**
   * Selects a certain subset of coefficients based on the provided masks.
   *
   * @param shapeMask      Mask for the shape coefficients.
   * @param colorMask      Mask for the color coefficients.
   * @param expressionMask Mask for the expression coefficients.
   * @param affineBias     Whether to add a bias element to the returned coefficients.
   */
  case class MaskSelector(shapeMask: IndexedSeq[Boolean],
                          colorMask: IndexedSeq[Boolean],
                          expressionMask: IndexedSeq[Boolean],
                          affineBias: Boolean) extends CoefficientSelector {

    // Number of selected coefficients per mask
    val shapeCoefficientCount: Int = shapeMask.count(identity)
    val colorCoefficientCount: Int = colorMask.count(identity)
    val expressionCoefficientCount: Int = expressionMask.count(identity)

    override def coefficientCount: Int = {
      // Counted from the masks, as the trait's check runs before the count fields are initialized
      shapeMask.count(identity) + colorMask.count(identity) + expressionMask.count(identity) + (if (affineBias) 1 else 0)
    }

    override def toMaskSelector: MaskSelector = this

    override def apply(coefficients: MoMoCoefficients): DenseVector[Double] = {
      val shapeArray = select(coefficients.shape, this.shapeMask, this.shapeCoefficientCount)
      val colorArray = select(coefficients.color, this.colorMask, this.colorCoefficientCount)
      val expressionArray = select(coefficients.expression, this.expressionMask, this.expressionCoefficientCount)

      // Shape, color and expression are always concatenated in this order. The optional constant
      // 1.0 always comes last, giving coefficientCount elements.
      val builder = Array.newBuilder[Double]
      builder ++= shapeArray
      builder ++= colorArray
      builder ++= expressionArray
      if (affineBias) builder += 1.0

      DenseVector(builder.result())
    }

    private def select(vector: DenseVector[Double], mask: IndexedSeq[Boolean], maskCoefficientCount: Int): Array[Double] = {
      val array = vector.toArray
      // zip stops at the shorter of vector and mask, so coefficients past the mask's end are
      // dropped, and true entries past the vector's end yield nothing.
      val filtered = array.zip(mask)
        .collect {
          case (value, true) => value
        }

      // Padding keeps the output length equal to the mask's true count. For example, mask (true,
      // false, true, true) with coefficients (a, b) gives (a) and then (a, 0, 0).
      if (filtered.length < maskCoefficientCount) {
        // Pad with zeros if needed
        filtered.padTo(maskCoefficientCount, 0.0)
      } else {
        filtered
      }
    }
  }

  /**
   * Select coefficients from the model by choosing the first n coefficients.
   *
   * @param shapeCount      Number of shape coefficients to keep.
   * @param colorCount      Number of color coefficients to keep.
   * @param expressionCount Number of expression coefficients to keep.
   * @param affineBias      Whether to add a bias element to the returned coefficients.
   */
  case class RangeSelector(shapeCount: Int = 0,
                           colorCount: Int = 0,
                           expressionCount: Int = 0,
                           affineBias: Boolean = true)
    extends CoefficientSelector {
    override def coefficientCount: Int = {
      // With the defaults, only the bias is counted, giving 1. RangeSelector(affineBias = false)
      // with all counts at 0 fails the trait's require.
      if (affineBias) shapeCount + colorCount + expressionCount + 1
      else shapeCount + colorCount + expressionCount
    }

    /**
     * All-true masks of these lengths truncate and zero-pad the same way select below does, so
     * both selectors return the same vector.
     */
    override def toMaskSelector: MaskSelector = {
      val shapeMask = IndexedSeq.fill(shapeCount)(true)
      val colorMask = IndexedSeq.fill(colorCount)(true)
      val expressionMask = IndexedSeq.fill(expressionCount)(true)
      MaskSelector(shapeMask, colorMask, expressionMask, affineBias)
    }

    override def apply(coefficients: MoMoCoefficients): DenseVector[Double] = {
      val shapeArray = select(coefficients.shape, shapeCount)
      val colorArray = select(coefficients.color, colorCount)
      val expressionArray = select(coefficients.expression, expressionCount)

      val builder = Array.newBuilder[Double]
      builder ++= shapeArray
      builder ++= colorArray
      builder ++= expressionArray
      if (affineBias) builder += 1.0

      DenseVector(builder.result())
    }

    /**
     * Returns exactly length values. For example, length 3 on (a, b) gives (a, b, 0), and on (a,
     * b, c, d) it gives (a, b, c).
     */
    private def select(vector: DenseVector[Double], length: Int): Array[Double] = {
      val array = vector.toArray
      if (array.length < length) {
        array.padTo(length, 0.0)
      } else if (array.length > length) {
        array.take(length)
      } else {
        array
      }
    }
  }

  /**
   * Selects the first shape coefficients.
   *
   * @param shapeCount        Number of shape coefficients to keep.
   * @param includeAffineBias Whether to add a bias element to the returned coefficients.
   */
  def Shape(shapeCount: Int, includeAffineBias: Boolean = true): RangeSelector = {
    // With includeAffineBias false, shapeCount must be at least 1, or construction fails.
    RangeSelector(shapeCount = shapeCount, affineBias = includeAffineBias)
  }
}
