package faces.render.prt.render.brdf

import breeze.linalg.DenseVector
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH.SHProjectionSamples
import scalismo.faces.render.BRDF
import scalismo.geometry._

abstract class SHBrdf {
  def apply(viewDirection: Vector[_3D]): DenseVector[Double]

  def map(transform: DenseVector[Double] => DenseVector[Double]): SHBrdf = SHBrdf.MappedSHBrdf(this, transform)

  /**
   * A type test, so it is true only for instances mixing in CosineTerm.
   */
  def includesCosineTerm: Boolean = this.isInstanceOf[SHBrdf.CosineTerm]
}

/** factory methods for SHBrdf's */
object SHBrdf {

  /** Constructs a [[SHBrdf]] from a [[BRDF]].
    * includes the BRDF-cosine term (clamped dot product between light and normal).
    */
  def withCosineTerm(brdf: BRDF[Double], sampleCount: Int, shBands: Int): SHBrdf with CosineTerm = {
    withCosineTerm(brdf, SHProjectionSamples(sampleCount, shBands))
  }

  /** Constructs a [[SHBrdf]] from a [[BRDF]].
    * The BRDF is expected to include the cosine term (clamped dot product between light and normal) already.
    */
  def withoutCosineTerm(brdf: BRDF[Double], sampleCount: Int, shBands: Int): SHBrdf = {
    withoutCosineTerm(brdf, SHProjectionSamples(sampleCount, shBands))
  }

  /** Constructs a [[SHBrdf]] from a [[BRDF]].
    * includes the BRDF-cosine term (clamped dot product between light and normal).
    */
  def withCosineTerm(brdf: BRDF[Double], shProjectionSamples: SHProjectionSamples): SHBrdf with CosineTerm = {
    // The cosine factor is applied before projection, so the SH coefficients already contain it.
    new UnbufferedSHBrdf(brdf.withCosineTerm, shProjectionSamples) with CosineTerm
  }

  /** Constructs a [[SHBrdf]] from a [[BRDF]].
    * The BRDF is expected to include the cosine term (clamped dot product between light and normal) already.
    */
  def withoutCosineTerm(brdf: BRDF[Double], shProjectionSamples: SHProjectionSamples): SHBrdf = {
    new UnbufferedSHBrdf(brdf, shProjectionSamples)
  }

  case class UnbufferedSHBrdf(brdf: BRDF[Double], shProjectionSamples: SHProjectionSamples) extends SHBrdf {
    /**
     * Projects over light directions for one fixed view. The view is normalized first, so its
     * length does not matter.
     */
    override def apply(viewDirection: Vector[_3D]): DenseVector[Double] = SH.project(brdf(_, viewDirection.normalize), shProjectionSamples)
  }

  case class MappedSHBrdf private[brdf] (original: SHBrdf, f: DenseVector[Double] => DenseVector[Double]) extends SHBrdf {
    /**
     * The transform runs on every evaluation, and nothing is cached.
     */
    override def apply(viewDirection: Vector[_3D]): DenseVector[Double] = f(original(viewDirection))
  }

  /** Marks an SHBrdf that includes the clamped cosine term; mapping keeps the mark. */
  trait CosineTerm extends SHBrdf {
    override def map(transform: DenseVector[Double] => DenseVector[Double]): SHBrdf with CosineTerm =
      // Keeps the CosineTerm mark, so includesCosineTerm stays true after mapping. The base map
      // would drop it.
      new MappedSHBrdf(this, transform) with CosineTerm
  }

  /** Brdf scaled by clamped cosine term max(light.z, 0) */
  private implicit class CosineTermExtension(brdf: BRDF[Double]) {
    /**
     * The cosine factor is light.z, so light directions are taken in a frame whose normal is +z. A
     * light from below, e.g. (0, 0, -1), contributes 0.
     */
    def withCosineTerm: BRDF[Double] = (light: Vector[_3D], view: Vector[_3D]) => brdf(light, view) * (light.z max 0.0)
  }
}
