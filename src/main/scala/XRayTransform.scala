import scalismo.geometry.Point._
import scalismo.geometry.{EuclideanVector, Point, _3D}
import scalismo.faces.render._

case class XRayTransform(width: Int, height: Int, near: Double = 0.0, far: Double = 1.0) extends InvertibleTransform3D {
  /**
    * forward transformation used in point rendering
    * assumes object coordinates in -1..1 in all dimensions
    */
  override def apply(p: Point[_3D]): Point[_3D] = {
    // Maps -1..1 to 0..width, 0..height and near..far; e.g. width 640, x 0 gives 320, and z -1
    // gives near.
    Point(
      width/2.0 * (p.x + 1.0),
      height/2.0 * (p.y + 1.0),
      (far-near)/2.0 * p.z + (far+near)/2.0
    )
  }

  /**
    * forward transformation of a vector
    * assumes object coordinates in -1..1 in all dimensions
    */
  def apply(v: EuclideanVector[_3D]): EuclideanVector[_3D] = {
    // Scales like the point formula, without its offset: a vector has no position.
    EuclideanVector(
      width/2.0 * v.x,
      height/2.0 * v.y,
      (far-near)/2.0 * v.z
    )
  }

  /**
    * computes the inverse transformation, maps into the original object coordinates (-1..1)
    */
  override def inverted: InvertibleTransform3D = InverseXRayTransform(width, height, near, far)
}
