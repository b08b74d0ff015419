// Stand-in for scalismo scalismo.mesh surface properties: values on a triangulated surface
// (MeshSurfaceProperty, per-vertex SurfacePointProperty, ConstantProperty).
package scalismo.mesh

import scalismo.common.PointId
import scalismo.numerics.ValueInterpolator

trait MeshSurfaceProperty[A] { self =>
  def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A
  def triangulation: TriangleList
  def apply(triangleId: TriangleId, bcc: BarycentricCoordinates): A = onSurface(triangleId, bcc)
  def map[B](f: A => B): MeshSurfaceProperty[B] = new MeshSurfaceProperty[B] {
    def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): B = f(self.onSurface(triangleId, bcc))
    def triangulation: TriangleList = self.triangulation
  }
}

/** One value per vertex (pointData(i) belongs to PointId(i)), blended barycentrically inside triangles. */
class SurfacePointProperty[A](val triangulation: TriangleList, val pointData: IndexedSeq[A])(implicit val interpolator: ValueInterpolator[A])
  extends MeshSurfaceProperty[A] {
  def this(triangulation: TriangleList, pointData: IndexedSeq[A], interpolator: ValueInterpolator[A])(implicit d: DummyImplicit) =
    this(triangulation, pointData)(interpolator)
  def atPoint(id: PointId): A = pointData(id.id)
  def apply(id: PointId): A = pointData(id.id)
  def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A = {
    val t = triangulation.triangle(triangleId)
    bcc.interpolateProperty(pointData(t.ptId1.id), pointData(t.ptId2.id), pointData(t.ptId3.id))
  }
  def mapPoints[B](f: A => B)(implicit i: ValueInterpolator[B]): SurfacePointProperty[B] =
    new SurfacePointProperty[B](triangulation, pointData.map(f))
  def mapPoints[B](f: A => B, i: ValueInterpolator[B])(implicit d: DummyImplicit): SurfacePointProperty[B] = mapPoints(f)(i)
}

object SurfacePointProperty {
  def apply[A](triangulation: TriangleList, pointData: IndexedSeq[A])(implicit i: ValueInterpolator[A]): SurfacePointProperty[A] =
    new SurfacePointProperty[A](triangulation, pointData)
  def apply[A](triangulation: TriangleList, pointData: IndexedSeq[A], i: ValueInterpolator[A])(implicit d: DummyImplicit): SurfacePointProperty[A] =
    new SurfacePointProperty[A](triangulation, pointData)(i)

  /** Per vertex: the reducer applied to the property's values at that corner of every adjacent triangle. */
  def sampleSurfaceProperty[A](p: MeshSurfaceProperty[A], reducer: IndexedSeq[A] => A)(implicit i: ValueInterpolator[A]): SurfacePointProperty[A] = {
    val t = p.triangulation
    val data = (0 to t.pointIds.lastOption.fold(-1)(_.id)).map { k =>
      val pid = PointId(k)
      reducer(t.adjacentTrianglesForPoint(pid).map { tid =>
        p.onSurface(tid, BarycentricCoordinates.canonical(t.triangle(tid).pointIds.indexOf(pid)))
      })
    }
    new SurfacePointProperty[A](t, data)
  }

  /** Per vertex: mean of the property's corner values in the adjacent triangles. */
  def averagedPointProperty[A](p: MeshSurfaceProperty[A])(implicit i: ValueInterpolator[A]): SurfacePointProperty[A] =
    sampleSurfaceProperty[A](p, vs => vs.zipWithIndex.tail.foldLeft(vs.head) { case (m, (v, k)) => i.blend(v, m, 1.0 / (k + 1)) })
}

case class ConstantProperty[A](triangulation: TriangleList, value: A) extends MeshSurfaceProperty[A] {
  def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A = value
}
