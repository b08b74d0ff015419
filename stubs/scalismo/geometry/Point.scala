// Stand-in for scalismo scalismo.geometry.Point / Point2D / Point3D: positions in 2D/3D space.
// Point[_2D] values are always Point2D and Point[_3D] always Point3D; the implicit conversions rely on that.
// Factories and arithmetic are typed Point[_2D]/Point[_3D] (so e.g. mapPoints finds the Point[D] interpolator).
package scalismo.geometry

abstract class Point[D <: Dim] {
  def toVector: Vector[D]
  def toArray: Array[Double] = toVector.toArray
  def +(v: Vector[D]): Point[D]
  def -(p: Point[D]): Vector[D]
  def -(v: Vector[D]): Point[D]
  override def toString: String = toArray.mkString("Point(", ", ", ")")
}

object Point {
  /**
   * This stub has factories for 2D and 3D only, while scalismo also offers one-dimensional points
   * (Point1D, via Point(x)).
   */
  def apply(x: Double, y: Double): Point[_2D] = new Point2D(x, y)
  def apply(x: Double, y: Double, z: Double): Point[_3D] = new Point3D(x, y, z)
  def origin[D <: Dim: NDSpace]: Point[D] = Vector.zeros[D].toPoint
  implicit def parametricToConcrete2D(p: Point[_2D]): Point2D = p.asInstanceOf[Point2D]
  implicit def parametricToConcrete3D(p: Point[_3D]): Point3D = p.asInstanceOf[Point3D]
}

class Point2D(val x: Double, val y: Double) extends Point[_2D] {
  def toVector: Vector[_2D] = new Vector2D(x, y)
  def +(v: Vector[_2D]): Point[_2D] = new Point2D(x + v.x, y + v.y)
  def -(p: Point[_2D]): Vector[_2D] = new Vector2D(x - p.x, y - p.y)
  def -(v: Vector[_2D]): Point[_2D] = new Point2D(x - v.x, y - v.y)
  override def equals(o: Any): Boolean = o match { case p: Point2D => x == p.x && y == p.y; case _ => false }
  override def hashCode: Int = (x, y).##
}

object Point2D {
  def apply(x: Double, y: Double): Point2D = new Point2D(x, y)
  val origin = new Point2D(0, 0)
}

class Point3D(val x: Double, val y: Double, val z: Double) extends Point[_3D] {
  def toVector: Vector[_3D] = new Vector3D(x, y, z)
  def +(v: Vector[_3D]): Point[_3D] = { val t = v.asInstanceOf[Vector3D]; new Point3D(x + t.x, y + t.y, z + t.z) }
  def -(p: Point[_3D]): Vector[_3D] = { val t = p.asInstanceOf[Point3D]; new Vector3D(x - t.x, y - t.y, z - t.z) }
  def -(v: Vector[_3D]): Point[_3D] = { val t = v.asInstanceOf[Vector3D]; new Point3D(x - t.x, y - t.y, z - t.z) }
  override def equals(o: Any): Boolean = o match { case p: Point3D => x == p.x && y == p.y && z == p.z; case _ => false }
  override def hashCode: Int = (x, y, z).##
}

object Point3D {
  def apply(x: Double, y: Double, z: Double): Point3D = new Point3D(x, y, z)
  val origin = new Point3D(0, 0, 0)
}
