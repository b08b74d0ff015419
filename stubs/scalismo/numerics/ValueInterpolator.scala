// Stand-in for scalismo scalismo.numerics.ValueInterpolator: linear blending l*obj1 + (1-l)*obj2.
package scalismo.numerics

import scalismo.geometry.{Dim, NDSpace, Point, Vector, _3D}

trait ValueInterpolator[A] {
  def blend(obj1: A, obj2: A, l: Double): A
  /** f1·v1 + f2·v2 + f3·v3 (weights summing to 1) as two blends. */
  def barycentricInterpolation(v1: A, f1: Double, v2: A, f2: Double, v3: A, f3: Double): A = {
    val f12 = f1 + f2
    if (f12 == 0) v3 else blend(blend(v1, v2, f1 / f12), v3, f12)
  }
}

object ValueInterpolator {
  /**
   * The stub gives Double, Vector[_3D] and Point instances only, while scalismo also provides
   * others, such as Float and 2D vectors.
   */
  implicit val doubleInterpolator: ValueInterpolator[Double] = new ValueInterpolator[Double] {
    def blend(obj1: Double, obj2: Double, l: Double): Double = l * obj1 + (1 - l) * obj2
  }
  implicit val vectorBlender_3D: ValueInterpolator[Vector[_3D]] = new ValueInterpolator[Vector[_3D]] {
    def blend(obj1: Vector[_3D], obj2: Vector[_3D], l: Double): Vector[_3D] = obj1 * l + obj2 * (1 - l)
  }
  implicit def pointBlender[D <: Dim: NDSpace]: ValueInterpolator[Point[D]] = new ValueInterpolator[Point[D]] {
    def blend(obj1: Point[D], obj2: Point[D], l: Double): Point[D] = obj2 + (obj1 - obj2) * l
  }
}
