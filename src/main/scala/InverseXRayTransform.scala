import scalismo.geometry.Point._
import scalismo.geometry.{EuclideanVector, Point, _3D}
import scalismo.faces.render._

case class InverseXRayTransform(width: Int, height: Int, near: Double = 0.0, far: Double = 1.0) extends InvertibleTransform3D {
  /**
    * inverse transformation of a point, maps screen coordinates back
    * into object coordinates in -1..1 in all dimensions
    */
  override def apply(x: Point[_3D]): Point[_3D] = {
    // Undoes XRayTransform, e.g. width 640, x 320 gives 0. Equal near and far divide by zero, as
    // do zero width or height.
    Point(
      x.x * 2.0 / width - 1,
      x.y * 2.0 / height- 1,
      (x.z - (far + near)/2) * 2.0 / (far - near)
    )
  }

  /**
    * inverse transformation of a vector, maps screen coordinates back
    * into object coordinates in -1..1 in all dimensions
    */
  def apply(v: EuclideanVector[_3D]): EuclideanVector[_3D] = {
    // Scales like the point formula, without its offset: a vector has no position.
    EuclideanVector(
      v.x * 2.0 / width,
      v.y * 2.0 / height,
      v.z * 2.0 / (far - near)
    )
  }

  /**
    * computes the forward transformation, maps object coordinates (-1..1) into screen coordinates
    */
  override def inverted: InvertibleTransform3D = XRayTransform(width, height, near, far)
}
