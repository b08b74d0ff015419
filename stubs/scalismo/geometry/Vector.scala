// Stand-in for scalismo scalismo.geometry.Vector / Vector2D / Vector3D: immutable Euclidean vectors.
// Vector[_2D] values are always Vector2D and Vector[_3D] always Vector3D; the implicit conversions rely on that.
// Factories and arithmetic are typed Vector[_2D]/Vector[_3D] (so e.g. mapPoints finds the Vector[_3D] interpolator).
package scalismo.geometry

import breeze.linalg.DenseVector

abstract class Vector[D <: Dim] {
  def toArray: Array[Double]
  def +(that: Vector[D]): Vector[D]
  def -(that: Vector[D]): Vector[D]
  def unary_- : Vector[D]
  def *(s: Double): Vector[D]
  def /(s: Double): Vector[D] = this * (1.0 / s)
  def *:(s: Double): Vector[D] = this * s
  def :*(that: Vector[D]): Vector[D]
  def dot(that: Vector[D]): Double
  def norm2: Double = this dot this
  def norm: Double = math.sqrt(norm2)
  def normalize: Vector[D] = this / norm
  def toBreezeVector: DenseVector[Double] = DenseVector(toArray)
  def toPoint: Point[D]
  override def toString: String = toArray.mkString("Vector(", ", ", ")")
}

object Vector {
  def apply(x: Double, y: Double): Vector[_2D] = new Vector2D(x, y)
  def apply(x: Double, y: Double, z: Double): Vector[_3D] = new Vector3D(x, y, z)
  /**
   * An array whose length is neither 2 nor 3 throws a MatchError here, whereas scalismo also
   * builds a one-dimensional vector from a single value.
   */
  def apply[D <: Dim: NDSpace](data: Array[Double]): Vector[D] = (data.length match {
    case 2 => new Vector2D(data(0), data(1))
    case 3 => new Vector3D(data(0), data(1), data(2))
  }).asInstanceOf[Vector[D]]
  def zeros[D <: Dim: NDSpace]: Vector[D] = apply[D](new Array[Double](NDSpace[D].dimensionality))
  def fromBreezeVector[D <: Dim: NDSpace](v: DenseVector[Double]): Vector[D] = apply[D](v.toArray)
  def fromSpherical(radius: Double, theta: Double, phi: Double): Vector[_3D] =
    new Vector3D(radius * math.sin(theta) * math.cos(phi), radius * math.sin(theta) * math.sin(phi), radius * math.cos(theta))
  implicit def parametricToConcrete2D(v: Vector[_2D]): Vector2D = v.asInstanceOf[Vector2D]
  implicit def parametricToConcrete3D(v: Vector[_3D]): Vector3D = v.asInstanceOf[Vector3D]
}

class Vector2D(val x: Double, val y: Double) extends Vector[_2D] {
  def toArray: Array[Double] = Array(x, y)
  def +(that: Vector[_2D]): Vector[_2D] = new Vector2D(x + that.x, y + that.y)
  def -(that: Vector[_2D]): Vector[_2D] = new Vector2D(x - that.x, y - that.y)
  def unary_- : Vector[_2D] = new Vector2D(-x, -y)
  def *(s: Double): Vector[_2D] = new Vector2D(x * s, y * s)
  def :*(that: Vector[_2D]): Vector[_2D] = new Vector2D(x * that.x, y * that.y)
  def dot(that: Vector[_2D]): Double = x * that.x + y * that.y
  def toPoint: Point[_2D] = new Point2D(x, y)
  override def equals(o: Any): Boolean = o match { case v: Vector2D => x == v.x && y == v.y; case _ => false }
  override def hashCode: Int = (x, y).##
}

object Vector2D {
  def apply(x: Double, y: Double): Vector2D = new Vector2D(x, y)
  val zero = new Vector2D(0, 0)
  val ones = new Vector2D(1, 1)
  val unitX = new Vector2D(1, 0)
}

class Vector3D(val x: Double, val y: Double, val z: Double) extends Vector[_3D] {
  def toArray: Array[Double] = Array(x, y, z)
  def +(that: Vector[_3D]): Vector[_3D] = { val t = that.asInstanceOf[Vector3D]; new Vector3D(x + t.x, y + t.y, z + t.z) }
  def -(that: Vector[_3D]): Vector[_3D] = { val t = that.asInstanceOf[Vector3D]; new Vector3D(x - t.x, y - t.y, z - t.z) }
  def unary_- : Vector[_3D] = new Vector3D(-x, -y, -z)
  def *(s: Double): Vector[_3D] = new Vector3D(x * s, y * s, z * s)
  def :*(that: Vector[_3D]): Vector[_3D] = { val t = that.asInstanceOf[Vector3D]; new Vector3D(x * t.x, y * t.y, z * t.z) }
  def dot(that: Vector[_3D]): Double = { val t = that.asInstanceOf[Vector3D]; x * t.x + y * t.y + z * t.z }
  def crossproduct(t: Vector3D): Vector3D = new Vector3D(y * t.z - z * t.y, z * t.x - x * t.z, x * t.y - y * t.x)
  def toPoint: Point[_3D] = new Point3D(x, y, z)
  override def equals(o: Any): Boolean = o match { case v: Vector3D => x == v.x && y == v.y && z == v.z; case _ => false }
  override def hashCode: Int = (x, y, z).##
}

object Vector3D {
  def apply(x: Double, y: Double, z: Double): Vector3D = new Vector3D(x, y, z)
  val zero = new Vector3D(0, 0, 0)
  val unitX = new Vector3D(1, 0, 0)
  val unitY = new Vector3D(0, 1, 0)
  val unitZ = new Vector3D(0, 0, 1)
}
