// Stand-in for scalismo-faces scalismo.faces.render transforms: InvertibleTransform3D, Affine3D (x -> M x + t) and
// Rotation3D (a 3x3 rotation matrix acting on vectors).
package scalismo.faces.render

import breeze.linalg.{DenseMatrix, inv}
import scalismo.geometry.{Point, Vector, _3D}

trait InvertibleTransform3D {
  def apply(p: Point[_3D]): Point[_3D]
  def inverted: InvertibleTransform3D
}

/** p -> matrix * p + translation; vectors get the matrix only. */
class Affine3D(val matrix: DenseMatrix[Double], val translation: Vector[_3D]) extends InvertibleTransform3D {
  private val m = matrix.toArray // column-major
  def apply(v: Vector[_3D]): Vector[_3D] =
    Vector(m(0) * v.x + m(3) * v.y + m(6) * v.z, m(1) * v.x + m(4) * v.y + m(7) * v.z, m(2) * v.x + m(5) * v.y + m(8) * v.z)
  def apply(p: Point[_3D]): Point[_3D] = (apply(p.toVector) + translation).toPoint
  def inverted: Affine3D = {
    val mi = new Affine3D(inv(matrix), Vector(0, 0, 0))
    new Affine3D(mi.matrix, -mi(translation))
  }
}

/** A rotation given by its matrix; `new Rotation3D(angle, axis)` turns by angle (radians) about axis, right-handed. */
class Rotation3D private[faces] (val rotationMatrix: Rotation3D.RotationMatrix) {
  def this(angle: Double, axis: Vector[_3D]) = this(Rotation3D.axisAngle(angle, axis))
  private val affine = new Affine3D(rotationMatrix.toBreezeMatrix, Vector(0, 0, 0))
  def apply(v: Vector[_3D]): Vector[_3D] = affine(v)
  def inverted: Rotation3D = new Rotation3D(new Rotation3D.RotationMatrix(rotationMatrix.toBreezeMatrix.t.copy))
}

object Rotation3D {
  /** Column k is the image of unit vector k. */
  class RotationMatrix(val toBreezeMatrix: DenseMatrix[Double])

  private[faces] def axisAngle(angle: Double, axis: Vector[_3D]): RotationMatrix = {
    val a = axis.normalize
    val (c, s) = (math.cos(angle), math.sin(angle))
    val k = DenseMatrix((0.0, -a.z, a.y), (a.z, 0.0, -a.x), (-a.y, a.x, 0.0))
    new RotationMatrix(DenseMatrix.eye[Double](3) + k * s + (k * k) * (1 - c))
  }

  private def axis(i: Int, angle: Double): DenseMatrix[Double] =
    axisAngle(angle, Vector(if (i == 0) 1 else 0, if (i == 1) 1 else 0, if (i == 2) 1 else 0)).toBreezeMatrix

  /** Rz(c) * Ry(b) * Rx(a): about x by a first, then y by b, then z by c. */
  def fromEulerXYZ(a: Double, b: Double, c: Double): Rotation3D =
    new Rotation3D(new RotationMatrix(axis(2, c) * axis(1, b) * axis(0, a)))

  /** Rx(a) * Ry(b) * Rz(c) (ViewParameter's order). */
  private[faces] def xyz(a: Double, b: Double, c: Double): DenseMatrix[Double] = axis(0, a) * axis(1, b) * axis(2, c)
}
