/*
 * Ray-casting primitives: a parametric ray, hit results, axis-aligned boxes with a slab test, and
 * mesh triangles with bounds and a two-sided hit test, plus vector helpers for reflection and
 * orthonormal frames. Box and triangle both answer raycast with an Option[RaycastResult]. A box
 * hit carries triangleId -1, and a triangle hit carries its own id.
 */
package faces.render.prt.geometry

import scalismo.geometry.{Point, Vector, Vector3D, _3D}
import scalismo.mesh.{TriangleId, TriangleMesh3D}

case class Ray(origin: Point[_3D], direction: Vector[_3D]) {
  /**
   * t counts in multiples of the direction vector, so it is a distance only when the direction has
   * unit length.
   */
  def apply(t: Double): Point[_3D] = origin + direction * t
}

/** Hit at distance t; triangleId is −1 for box hits. */
case class RaycastResult(t: Double, triangleId: Int = -1)

trait Raycastable { def raycast(r: Ray): Option[RaycastResult] }

trait Bounded { def bounds: AABB }

/** Axis-aligned box. */
case class AABB(min: Vector3D, max: Vector3D) extends Raycastable {
  def size: Vector3D = max - min
  def center: Vector3D = (min + max) * 0.5
  def withSize(s: Vector3D): AABB = AABB(center - s * 0.5, center + s * 0.5)

  def overlaps(o: AABB): Boolean =
    min.x <= o.max.x && o.min.x <= max.x && min.y <= o.max.y && o.min.y <= max.y && min.z <= o.max.z && o.min.z <= max.z

  /** Slab test; the result's t is the entry distance (0 if the origin is inside). */
  def raycast(r: Ray): Option[RaycastResult] = {
    val o = Point.parametricToConcrete3D(r.origin)
    val d = Vector.parametricToConcrete3D(r.direction)
    var near = 0.0
    var far = Double.PositiveInfinity
    def slab(o: Double, d: Double, lo: Double, hi: Double): Unit =
      // A ray parallel to this slab misses if its origin lies outside the slab. Setting far = -1
      // forces the miss, because near is never below 0.
      if (d == 0) { if (o < lo || o > hi) far = -1 }
      else {
        val t1 = (lo - o) / d
        val t2 = (hi - o) / d
        // Because near starts at 0, box sections behind the origin are cut off. For example,
        // origin x=-2, d.x=1 and box x 0..1 give t1=2 and t2=3, so near=2 and far=3.
        near = near max (t1 min t2)
        far = far min (t1 max t2)
      }
    slab(o.x, d.x, min.x, max.x)
    slab(o.y, d.y, min.y, max.y)
    slab(o.z, d.z, min.z, max.z)
    if (far >= near) Some(RaycastResult(near)) else None
  }

  def intersects(r: Ray): Boolean = raycast(r).isDefined
}

object AABB {
  def apply(points: IndexedSeq[Vector3D]): AABB = AABB(
    Vector3D(points.map(_.x).min, points.map(_.y).min, points.map(_.z).min),
    Vector3D(points.map(_.x).max, points.map(_.y).max, points.map(_.z).max))
}

/** Triangle `id` of a mesh; two-sided Möller–Trumbore ray test. */
case class Triangle(mesh: TriangleMesh3D, id: Int) extends Raycastable with Bounded {
  private val Seq(a, b, c) = {
    val cell = mesh.triangulation.triangle(TriangleId(id))
    Seq(cell.ptId1, cell.ptId2, cell.ptId3).map(p => Vector.parametricToConcrete3D(mesh.position.atPoint(p).toVector))
  }
  private val e1 = Vector.parametricToConcrete3D(b - a)
  private val e2 = Vector.parametricToConcrete3D(c - a)

  val bounds: AABB = AABB(IndexedSeq(a, b, c))

  def raycast(r: Ray): Option[RaycastResult] = {
    val o = Point.parametricToConcrete3D(r.origin)
    val d = Vector.parametricToConcrete3D(r.direction)
    val (px, py, pz) = (d.y * e2.z - d.z * e2.y, d.z * e2.x - d.x * e2.z, d.x * e2.y - d.y * e2.x)
    val det = e1.x * px + e1.y * py + e1.z * pz
    // A ray parallel to the triangle's plane (det near 0) gives no hit. The sign of det is never
    // checked, so both faces are hit.
    if (math.abs(det) < 1e-12) return None
    val (tx, ty, tz) = (o.x - a.x, o.y - a.y, o.z - a.z)
    val u = (tx * px + ty * py + tz * pz) / det
    if (u < 0 || u > 1) return None
    val (qx, qy, qz) = (ty * e1.z - tz * e1.y, tz * e1.x - tx * e1.z, tx * e1.y - ty * e1.x)
    val v = (d.x * qx + d.y * qy + d.z * qz) / det
    val t = (e2.x * qx + e2.y * qy + e2.z * qz) / det
    // u and v are the barycentric weights of b and c. t <= 0 rejects hits at or behind the origin.
    if (v < 0 || u + v > 1 || t <= 0) None else Some(RaycastResult(t, id))
  }
}

object VectorUtils {
  /** Mirror v at the plane with normal n: v − 2(v·n)n. */
  def reflect(v: Vector[_3D], n: Vector[_3D]): Vector[_3D] = v - n * (2 * v.dot(n))

  /** Gram–Schmidt in the order n, t, b; returned as (n', t', b'). b' keeps the side of b (the frame may be left-handed). */
  def orthoNormalize(n: Vector[_3D], t: Vector[_3D], b: Vector[_3D]): (Vector[_3D], Vector[_3D], Vector[_3D]) = {
    val n1 = n.normalize
    val t0 = t - n1 * t.dot(n1)
    // If t is parallel to n, the tangent is built from n × unitX instead, or n × unitY when n lies
    // nearly along x, so the cross product stays away from zero.
    val t1 = if (t0.norm > 1e-12) t0.normalize else n1.crossproduct(if (math.abs(n1.x) < 0.9) Vector3D.unitX else Vector3D.unitY).normalize
    val b0 = b - n1 * b.dot(n1) - t1 * b.dot(t1)
    (n1, t1, if (b0.norm > 1e-12) b0.normalize else n1.crossproduct(t1))
  }
}
