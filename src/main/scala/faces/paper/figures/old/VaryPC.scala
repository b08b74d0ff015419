/*
 * Builds a copy of a coefficient set with one shape, color or expression entry replaced, and
 * creates a renderer for the model instance those coefficients describe.
 */
package faces.paper.figures.old

import breeze.linalg.DenseVector
import faces.paper.model.DefaultRenderingModel
import faces.render.prt.parametricrendering.ParametricPrtImageRender
import scalismo.faces.momo.{MoMo, MoMoCoefficients}

object VaryPC {
  def changePCShape(d: Int, v: Double, c: MoMoCoefficients): (MoMoCoefficients) = {
    // An out-of-range d fails this require with an IllegalArgumentException before any new
    // coefficients are built.
    require(d < c.shape.length && d >= 0, s"dimension for shape must be within bounds: ${c.shape.length}")
    val bv = DenseVector(c.shape.toArray)
    // With shape (0.5, 1.0, 2.0), d = 1 and v = -3.0, the result is (0.5, -3.0, 2.0), while color
    // and expression pass through as they were.
    bv.update(d, v)
    MoMoCoefficients(bv, c.color, c.expression)
  }

  def changePCSColor(d: Int, v: Double, c: MoMoCoefficients): (MoMoCoefficients) = {
    require(d < c.color.length && d >= 0, s"dimension for color must be within bounds: ${c.color.length}")
    val bv = DenseVector(c.color.toArray)
    bv.update(d, v)
    MoMoCoefficients(c.shape, bv, c.expression)
  }

  def changePCExpression(d: Int, v: Double, c: MoMoCoefficients): (MoMoCoefficients) = {
    require(d < c.expression.length && d >= 0, s"dimension for expression must be within bounds: ${c.expression.length}")
    val bv = DenseVector(c.expression.toArray)
    bv.update(d, v)
    MoMoCoefficients(c.shape, c.color, bv)
  }

  def rendererForCoeffs(model: MoMo, instanceCoeffs: MoMoCoefficients, shOrder : Int, raycastDataSamples : Int, bounces : Int): ParametricPrtImageRender = {
    // Samples the model at the given coefficients and passes the instance's shape and color to the
    // default renderer.
    val variedMesh = model.instance(instanceCoeffs)
    DefaultRenderingModel.getRenderer(variedMesh.shape, variedMesh.color)
  }

}
