// Stand-in for scalismo scalismo.mesh: triangle ids, cells, triangulation and barycentric coordinates.
package scalismo.mesh

import scala.language.implicitConversions
import scalismo.common.PointId
import scalismo.geometry.{Point, _3D}
import scalismo.numerics.ValueInterpolator

case class TriangleId(id: Int)

object TriangleId {
  implicit def intToTriangleId(i: Int): TriangleId = TriangleId(i)
}

case class TriangleCell(ptId1: PointId, ptId2: PointId, ptId3: PointId) {
  def pointIds: IndexedSeq[PointId] = IndexedSeq(ptId1, ptId2, ptId3)
}

case class TriangleList(triangles: IndexedSeq[TriangleCell]) {
  lazy val pointIds: IndexedSeq[PointId] = triangles.flatMap(_.pointIds).distinct.sortBy(_.id)
  lazy val triangleIds: IndexedSeq[TriangleId] = triangles.indices.map(TriangleId(_))
  def triangle(id: TriangleId): TriangleCell = triangles(id.id)
  private lazy val adjacency: Array[IndexedSeq[TriangleId]] = {
    val n = if (triangles.isEmpty) 0 else triangles.iterator.map(t => t.ptId1.id max t.ptId2.id max t.ptId3.id).max + 1
    val b = Array.fill(n)(IndexedSeq.newBuilder[TriangleId])
    for ((t, i) <- triangles.zipWithIndex; p <- t.pointIds) b(p.id) += TriangleId(i)
    b.map(_.result())
  }
  def adjacentTrianglesForPoint(id: PointId): IndexedSeq[TriangleId] =
    if (id.id < adjacency.length) adjacency(id.id) else IndexedSeq.empty
}

/** Weights of the three corners ptId1, ptId2, ptId3 of a triangle. */
case class BarycentricCoordinates(a: Double, b: Double, c: Double) {
  def interpolateProperty[A](v1: A, v2: A, v3: A)(implicit blender: ValueInterpolator[A]): A =
    blender.barycentricInterpolation(v1, a, v2, b, v3, c)
}

object BarycentricCoordinates {
  val v0 = BarycentricCoordinates(1, 0, 0)
  val v1 = BarycentricCoordinates(0, 1, 0)
  val v2 = BarycentricCoordinates(0, 0, 1)
  val center = BarycentricCoordinates(1.0 / 3, 1.0 / 3, 1.0 / 3)
  def canonical(i: Int): BarycentricCoordinates = IndexedSeq(v0, v1, v2)(i)

  /** Coordinates of p projected onto the plane of triangle (a, b, c). */
  def pointInTriangle3D(p: Point[_3D], a: Point[_3D], b: Point[_3D], c: Point[_3D]): BarycentricCoordinates = {
    val e1 = b - a
    val e2 = c - a
    val d = p - a
    val d11 = e1 dot e1; val d12 = e1 dot e2; val d22 = e2 dot e2
    val dp1 = d dot e1; val dp2 = d dot e2
    val den = d11 * d22 - d12 * d12
    val v = (d22 * dp1 - d12 * dp2) / den
    val w = (d11 * dp2 - d12 * dp1) / den
    BarycentricCoordinates(1 - v - w, v, w)
  }
}
