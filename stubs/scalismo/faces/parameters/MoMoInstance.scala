// Stand-in for scalismo-faces scalismo.faces.parameters.MoMoInstance: the coefficients of a morphable-model instance
// (standard-normal scale) and the model's URI.
package scalismo.faces.parameters

import java.net.URI
import scalismo.faces.momo.{MoMo, MoMoCoefficients}
import scalismo.utils.Random

case class MoMoInstance(shape: IndexedSeq[Double], color: IndexedSeq[Double], expression: IndexedSeq[Double], modelURI: URI) {
  def coefficients: MoMoCoefficients = MoMoCoefficients(shape, color, expression)
  /** Zero-padded or truncated to the given lengths. */
  def withNumberOfCoefficients(shape: Int, color: Int, expression: Int): MoMoInstance = {
    def fit(c: IndexedSeq[Double], n: Int) = c.padTo(n, 0.0).take(n)
    copy(fit(this.shape, shape), fit(this.color, color), fit(this.expression, expression))
  }
}

object MoMoInstance {
  val empty: MoMoInstance = MoMoInstance(IndexedSeq.empty, IndexedSeq.empty, IndexedSeq.empty, new URI(""))

  def fromCoefficients(c: MoMoCoefficients, modelURI: URI): MoMoInstance =
    MoMoInstance(c.shape.toArray.toIndexedSeq, c.color.toArray.toIndexedSeq, c.expression.toArray.toIndexedSeq, modelURI)

  def zero(model: MoMo, modelURI: URI): MoMoInstance = fromCoefficients(model.zeroCoefficients, modelURI)

  /** Standard-normal coefficients for all of the model's components. */
  def sample(model: MoMo, modelURI: URI)(implicit rnd: Random): MoMoInstance = {
    val z = zero(model, modelURI)
    def draw(c: IndexedSeq[Double]) = c.map(_ => rnd.scalaRandom.nextGaussian())
    z.copy(shape = draw(z.shape), color = draw(z.color), expression = draw(z.expression))
  }
}
