package faces.render.prt.render.brdf

import breeze.linalg.DenseVector
import faces.render.prt.render.brdf.TabulatedSHBrdf.{DefaultMapping, Mapping}
import scalismo.faces.render._
import scalismo.geometry.{Vector, _3D}

import scala.collection.mutable

/** Tabulated spherical harmonics BRDF
  *
  * Samples the BRDF at a discrete set of pre-defined points. The mapping of view directions to these cached sample
  * points can be supplied as custom implementation of TabulatedSHBrdf.Mapping. The internal buffer is then linearly
  * indexed by this mapper.
  *
  * Note, the bound mapper should use the tabulated BRDF's apply function that takes a linear index instead of a view
  * direction to prevent indirect infinite recursion.
  *
  * {{{
  *   val brdf = CosineTabulatedSHBrdf(...)
  *   val mapper = new Mapping {
  *     override def mapViewToTable(v: Vector[_3D]): Int = {
  *       if (v.x > v.y) 0 else 1
  *     }
  *     override def mapTableToView(i: Int): Vector[_3D] = {
  *       if (i == 0) Vector(1, 0, 0) else Vector(0, 1, 0)
  *     }
  *     override val indexRange: Int = 2
  *   }
  *   val mappedBRDF = TabulatedSHBrdf(brdf, mapper)
  * }}}
  *
  * Note: The buffer is immutable, however, each call to apply(i:Int) will create a copy of the buffer-entry at index i!
  */
case class TabulatedSHBrdf private(buffer: IndexedSeq[DenseVector[Double]], mapping: Mapping) extends SHBrdf {
  require(buffer.nonEmpty, "Buffer must contain at least one element.")
  require(buffer.forall(_.length == buffer.head.length), "Elements in buffer must have the same length.")
  // The table index i holds the sample for mapTableToView(i), so every index the mapping can
  // produce must exist in the buffer.
  require(buffer.size == mapping.indexRange, "Buffer size does not match the index range of the mapper.")

  /** Evaluate the tabulated BRDF for given view direction(s).
    *
    * @param v view direction (i.e. direction to camera) that is used for the look-up into the buffer.
    * @return coefficient vector, modulation coefficient for each SH basis function.
    */
  override def apply(v: Vector[_3D]) = {
    apply(mapping mapViewToTable v)
  }

  /** Evaluate the tabulated BRDF for given (internal) sampling index.
    *
    * @param i index used for the look-up into the buffer.
    * @return coefficient vector, modulation coefficient for each SH basis function.
    */
  def apply(i: Int) = {
    // Returns a copy so callers cannot mutate the shared table entry.
    buffer.apply(i).copy
  }

}

object TabulatedSHBrdf {

  /** Interface for mapping view directions to linear indices (back and forth). */
  trait Mapping {

    /** Maps a view direction to a linear index. */
    def mapViewToTable(v: Vector[_3D]): Int

    /** Maps a linear index to a view direction. */
    def mapTableToView(i: Int): Vector[_3D]

    /** Number of unique indices. */
    val indexRange: Int

  }

  /** Uniformly samples both hemispheres along the x- and y-axis.
    *
    * The indexRange (resolution) must be 2(n^2) otherwise an exception will be thrown. The sampling starts with
    * increasing x- and y-axis values from -1 to 1 (excluding 1) and uses the z-axis as up-vector. This sampling order
    * is used for indices 0 to (n^2)-1 which corresponds to the upper hemisphere. The sampling is inverted for indices
    * n^2 to 2(n^2) which corresponds to the lower hemisphere. Linear indices are not purely row-major or column-major
    * due to the way of working with two sections for the hemispheres.
    *
    * @param indexRange sampling size for positive [0;n^2-1] and negative [n^2;2n^2-1] hemisphere
    */
  case class DefaultMapping(indexRange: Int) extends Mapping {
    override def mapViewToTable(v: Vector[_3D]) = {
      // Scales [-1, 1] to [0, resolution] and wraps the top edge back to 0, e.g. resolution 4: x =
      // 1 gives 4, and (4 + 4) % 4 = 0; x = 0.3 gives 2.6, truncated to 2.
      val i = (((v.x + 1) / 2 * resolution).toInt + resolution) % resolution
      val j = (((v.y + 1) / 2 * resolution).toInt + resolution) % resolution
      // Only strictly positive z selects the upper half, so z = 0 lands in the lower half at
      // offset resolutionSqr.
      if (v.z > 0) i + j * resolution
      else i + j * resolution + resolutionSqr
    }

    override def mapTableToView(i: Int) = {
      // Drops the hemisphere offset so both halves share the same x/y grid.
      val t = i % resolutionSqr
      // Cell index to lower-edge coordinate, e.g. resolution 4, t = 6: x index 2 gives 0.0, y
      // index 1 gives -0.5.
      val x = (t % resolution).toDouble / resolution * 2 - 1
      val y = (t / resolution).toDouble / resolution * 2 - 1
      // Grid points with x² + y² > 1 lie outside the unit disk; clamping gives them z = 0 instead
      // of a NaN square root.
      val z = math.sqrt(math.max(1-(x*x + y*y), 0.0))
      if (i < resolutionSqr) Vector(x, y, z)
      else Vector(x, y, -z)
    }

    /**
     * These must stay above the requires below, since class-body vals initialize in order and the
     * checks would otherwise see both fields as 0.
     */
    private val resolutionSqr = indexRange / 2
    private val resolution = math.sqrt(resolutionSqr).toInt

    def linearIndexTo(i: Int): (Int, Int, Int) = {
      // Result is (x cell, y cell, hemisphere), with hemisphere 0 for upper and 1 for lower.
      require(0 <= i && i < indexRange)
      val t = i % resolutionSqr
      val x = t % resolution
      val y = t / resolution
      (x, y, i / resolutionSqr)
    }

    require(resolutionSqr * 2 == indexRange, "Buffer must contain 2*(n^2) elements.")
    require(resolutionSqr == resolution * resolution, "Buffer must contain 2*(n^2) elements.")
  }

  /** Create a tabulated version of the given SH-BRDF using some mapping.
    *
    * @param brdf a spherical harmonics BRDF
    * @return tabulated BRDF for fast repeated evaluation
    */
  def apply(brdf: SHBrdf, mapping: Mapping): TabulatedSHBrdf = {
    TabulatedSHBrdf.withoutCosineTerm(tabulate(brdf, mapping), mapping)
  }

  def apply(brdf: SHBrdf with SHBrdf.CosineTerm, mapping: Mapping): TabulatedSHBrdf with SHBrdf.CosineTerm = {
    TabulatedSHBrdf.withCosineTerm(tabulate(brdf, mapping), mapping)
  }

  /** Create a tabulated version of the given SH-BRDF using a default mapping.
    *
    * @param brdf a spherical harmonics BRDF
    * @return tabulated BRDF for fast repeated evaluation
    */
  def apply(brdf: SHBrdf, resolutionPerAxis: Int): TabulatedSHBrdf = {
    // n samples per axis give 2n² entries, e.g. n = 8 gives 128.
    TabulatedSHBrdf(brdf, DefaultMapping(resolutionPerAxis * resolutionPerAxis * 2))
  }

  def apply(brdf: SHBrdf with SHBrdf.CosineTerm, resolutionPerAxis: Int): TabulatedSHBrdf with SHBrdf.CosineTerm = {
    // A cosine-term BRDF resolves to the more specific overload, so the CosineTerm mixin is kept.
    TabulatedSHBrdf(brdf, DefaultMapping(resolutionPerAxis * resolutionPerAxis * 2))
  }

  /** Create a tabulated version of a (non-SH) BRDF with default mapping and linear indices.
    *
    * @param brdf            a BRDF
    * @param resolutionPerAxis number of samples for two axis (method makes 2(n^2) samples)
    * @param shBands           number of bands used in spherical harmonics approximation
    * @param sampleCount       number of Monte Carlo samples for SH calculation
    * @return tabulated BRDF (as SH approximation) for fast repeated evaluation
    */
  def withoutCosineTerm(brdf: BRDF[Double], resolutionPerAxis: Int, shBands: Int, sampleCount: Int = 1000): TabulatedSHBrdf = {
    TabulatedSHBrdf(SHBrdf.withoutCosineTerm(brdf, sampleCount, shBands), resolutionPerAxis)
  }

  def withCosineTerm(brdf: BRDF[Double], resolutionPerAxis: Int, shBands: Int, sampleCount: Int = 1000): TabulatedSHBrdf with SHBrdf.CosineTerm = {
    TabulatedSHBrdf(SHBrdf.withCosineTerm(brdf, sampleCount, shBands), resolutionPerAxis)
  }

  /** Default constructor to build a TabulatedSHBrdf instance.
    *
    * @param buffer cached spherical harmonics BRDF instances
    * @return tabulated BRDF using the default mapping for the buffer size
    */
  def withoutCosineTerm(buffer: IndexedSeq[DenseVector[Double]]): TabulatedSHBrdf = {
    // The default mapping throws unless the size is 2n²; an empty buffer passes that check but
    // fails the nonEmpty requirement.
    new TabulatedSHBrdf(mutable.ArrayBuffer(buffer: _*), DefaultMapping(buffer.size))
  }

  def withCosineTerm(buffer: IndexedSeq[DenseVector[Double]]): TabulatedSHBrdf with SHBrdf.CosineTerm = {
    new TabulatedSHBrdf(mutable.ArrayBuffer(buffer: _*), DefaultMapping(buffer.size)) with SHBrdf.CosineTerm
  }

  /** Default constructor to build a TabulatedSHBrdf instance from a buffer and a custom mapping. */
  def withoutCosineTerm(buffer: IndexedSeq[DenseVector[Double]], mapping: Mapping): TabulatedSHBrdf = {
    new TabulatedSHBrdf(mutable.ArrayBuffer(buffer: _*), mapping)
  }
  def withCosineTerm(buffer: IndexedSeq[DenseVector[Double]], mapping: Mapping): TabulatedSHBrdf with SHBrdf.CosineTerm = {
    new TabulatedSHBrdf(mutable.ArrayBuffer(buffer: _*), mapping) with SHBrdf.CosineTerm
  }

  /** Evaluates the BRDF at the view direction of every index of the mapping. */
  private def tabulate(brdf: SHBrdf, mapping: Mapping): mutable.ArrayBuffer[DenseVector[Double]] = {
    // Entry i is sampled at the view direction the mapping assigns to index i.
    mutable.ArrayBuffer.tabulate(mapping.indexRange)(i => brdf(mapping mapTableToView i))
  }

}
