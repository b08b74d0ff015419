package faces.render.prt.numerics.SH

import breeze.linalg.DenseVector
import faces.render.prt.functions.SphericalFunction
import scalismo.faces.numerics.{SHIndex, SphericalHarmonics}
import scalismo.geometry.{Vector, Vector3D, _3D}

/**
  * Real spherical harmonics coefficients
  *
  * SH coefficients are stored in a 1-dimensional vector.
  * The correspondence between frequency band l and order m
  * of SH and its position i inside the vector is retrieved
  * with the inline class SHIndex(i).
  *
  * @param sh spherical harmonics coefficients stored in 1D vector of size n^2
  */
case class SH(sh: DenseVector[Double]) extends SphericalFunction[Double] {
  require(sh.length > 0, "At least one SH band is required.")
  // bands truncates the square root, so a length of 5 gives 2 bands and fails here, because 2*2 is
  // not 5.
  require(sh.length == bands*bands,"SH bands are not fully specified. The vector sh must have n^2 elements.")

  /**
   * Example: 9 coefficients give 3 bands, l = 0 to 2.
   */
  def bands: Int = math.sqrt(sh.length).toInt
  def average: Double = sh(0)
  /**
   * A zero first coefficient makes every entry infinite or NaN.
   */
  def normalized(): DenseVector[Double] = sh / average
  def windowed(implicit shWindow: SHWindow): DenseVector[Double] = sh *:* shWindow(bands)
  def getZonalHarmonics:ZH =  {
    // Works on a copy, so this SH keeps its non-zonal terms.
    val zh = sh.copy
    zh.toArray.indices.foreach(i =>
      if(SHIndex(i).m != 0)
        zh.update(i,0.0)
    )
    ZH(zh)
  }

  def valueAt(v: Vector[_3D]): Double = this(v)
  def valueAt(v: Vector3D): Double = this(v)
  def apply(v: Vector[_3D]): Double = sh.dot(project(v, bands))
  override def apply(v: Vector3D): Double = sh.dot(project(v, bands))
}

object SH {
  /**
    * Construct SH coefficients from rectangular coordinates v
    * @param v sample point
    * @param shOrder order of SH (n), n^2 number of total constructed coefficients
    */
  def apply(v: Vector[_3D], shOrder: Int): DenseVector[Double] = {
    // Example: shOrder 3 fills 9 coefficients, bands l = 0 to 2.
    val coefficientCount = shOrder * shOrder
    val sh = new DenseVector[Double](coefficientCount)
    for (i <- 0 until coefficientCount) {
      sh.update(i, SphericalHarmonics.shBasisFunctionDirect(i, v))
    }
    sh
  }

  /**
    * Construct SH coefficients from a spherical function and canonical sampling
    * @param f spherical function to project into SH coefficients
    * @param samples sample points plus evaluated SH functions on the points
    */
  def apply(f: SphericalFunction[Double], samples: SHProjectionSamples): DenseVector[Double] = {
    // Each sample's s.sh must also hold shBands^2 entries to be summed here.
    val sh = new DenseVector[Double](samples.shBands * samples.shBands)
    for (s <- samples) {
      sh += s.sh * f(s.cartesian)
    }
    // Each sample stands for an equal share of the sphere's area 4π; with 1000 samples each weighs
    // 4π/1000.
    sh * (4.0 * math.Pi / samples.size)
  }

  /**
    * Construct SH coefficients from a spherical function and canonical sampling
    * @param f spherical function to project into SH coefficients
    * @param samples sample points plus evaluated SH functions on the points
    */
  def apply(f: (Double, Double) => Double, samples: SHProjectionSamples): DenseVector[Double] = SH(SphericalFunction(f), samples)

  /**
    * Construct SH coefficients from a spherical function and canonical sampling
    * @param f spherical function to project into SH coefficients
    * @param samples sample points plus evaluated SH functions on the points
    */
  def apply(f: (Vector3D) => Double, samples: SHProjectionSamples): DenseVector[Double] =  SH(SphericalFunction(f), samples)
}
