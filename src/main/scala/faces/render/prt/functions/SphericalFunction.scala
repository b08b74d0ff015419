package faces.render.prt.functions

import breeze.linalg.DenseMatrix
import scalismo.faces.render.Rotation3D
import scalismo.geometry.Vector._
import scalismo.geometry._

/**
  * A real or complex-valued spherical function expects spherical coordinates as input.
  * @tparam A A real or complex number.
  */
trait SphericalFunction[A] extends ((Double, Double) => A) with (Vector3D => A) {

  /**
    * Applies the function to a coordinate on the sphere.
    * @param theta Inclination parameter in [0, pi]
    * @param phi Azimuth parameter in [-pi, pi]
    * @return The value of this function at the given location.
    */
  def apply(theta: Double, phi: Double): A = this.apply(fromSpherical(1f, theta, phi))

  /**
    * Applies the function to a coordinate on the unit sphere.
    * @param v Input vector (not necessarily of length 1).
    * @return The value of this function in the direction of v.
    */
  def apply(v: Vector3D): A = {
    // Subclasses must override at least one of the two apply methods, because each default calls
    // the other and would otherwise recurse forever.
    val theta = math.acos(v.z / v.norm)
    val phi = math.atan2(v.y, v.x)
    this.apply(theta.toFloat, phi.toFloat)
  }

  /**
    * Applies a function to the output of this function.
    * @param f Maps from type A to type B.
    * @tparam B New value type.
    * @return The composition f(this(x)).
    */
  def map[B](f: A => B): SphericalFunction[B] = {
    // The outer instance is captured here because inside the anonymous class `this` refers to the
    // new function.
    val self = this
    new SphericalFunction[B] {
      // Both entry points delegate to the same entry point on self, so whichever apply self
      // overrides is still used.
      override def apply(theta: Double, phi: Double): B = f(self.apply(theta,phi))
      override def apply(v: Vector3D): B = f(self.apply(v))
    }
  }

  /**
    * Construct a function of 3D vectors by making this function rotation-dependent.
    * @param rotation Rotation matrix (must be orthogonal).
    * @return A new function with an extended domain.
    */
  def rotate(rotation: DenseMatrix[Double]) = RotatedSphericalFunction(rotation, this)

  /**
    * Construct a function of 3D vectors by making this function rotation-dependent.
    * @param rotation Rotation transformation.
    * @return A new function with an extended domain.
    */
  def rotate(rotation: Rotation3D): RotatedSphericalFunction = rotate(rotation.rotationMatrix.toBreezeMatrix)

  /**
    * A function that depends on the sphere and an arbitrary transformation of the sphere.
    * @param rotation A rotation matrix (orthogonal matrix).
    * @param innerFunction The function that defines the function values on the sphere.
    */
  sealed case class RotatedSphericalFunction(rotation: DenseMatrix[Double], innerFunction: SphericalFunction[A]) extends SphericalFunction[A] {

    // Only the shape is checked; orthogonality is assumed, since the inverse below is the
    // transpose.
    require(rotation.cols == 3 && rotation.rows == 3, "The rotation matrix must be a 3-by-3 DenseMatrix.")

    // transpose of an orthogonal matrix is equal to its inverse
    private val rotation_inv = rotation.t

    /**
     * The value at v is the inner value at R^T v, so the inner function appears turned by R.
     */
    override def apply(v: Vector3D) = {
      innerFunction.apply(fromBreezeVector[_3D](rotation_inv * v.toBreezeVector))
    }

    /**
      * Incorporate another rotation in the function.
      * @param rotation Orthogonal matrix that describes the rotation.
      */
    override def rotate(rotation: DenseMatrix[Double]) = {
      require(rotation.cols == 3 && rotation.rows == 3)
      // The new rotation is applied after the existing one, and the wrapper stays one level deep
      // instead of nesting.
      RotatedSphericalFunction(rotation * this.rotation, innerFunction)
    }
  }
}

object SphericalFunction {

  /**
    * Construct a spherical function, whose values depend on the angle.
    * @param f Function that takes two parameters inclination and azimuth and computes a value.
    */
  def apply[A](f: (Double, Double) => A): SphericalFunction[A] = {
    // This overrides only the angle form; vectors reach it through the inherited conversion.
    new SphericalFunction[A] {
      override def apply(theta: Double, phi: Double): A = f(theta, phi)
    }
  }

  /**
    * Construct a spherical function.
    * @param f Function whose domain are points on (not necessarily unit) sphere.
    */
  def apply[A](f: Vector3D => A): SphericalFunction[A] = {
    new SphericalFunction[A] {
      override def apply(v: Vector3D): A = f(v)
    }
  }
}
