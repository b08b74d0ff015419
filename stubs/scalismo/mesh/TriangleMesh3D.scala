// Stand-in for scalismo scalismo.mesh.TriangleMesh3D: points plus triangulation, with positions,
// area-weighted vertex normals, the point set and compaction. hashCode/equals are content based.
package scalismo.mesh

import scalismo.common.{PointId, UnstructuredPointsDomain}
import scalismo.geometry.{Point, Vector, Vector3D, _3D}

case class TriangleMesh3D(points: IndexedSeq[Point[_3D]], triangulation: TriangleList) {
  lazy val position: SurfacePointProperty[Point[_3D]] = new SurfacePointProperty[Point[_3D]](triangulation, points)

  /** Unit normals: sum of the adjacent triangles' cross products (|cross| = 2 * area), normalised. */
  lazy val vertexNormals: SurfacePointProperty[Vector[_3D]] = {
    val acc = Array.fill[Vector3D](points.length)(Vector3D.zero)
    for (t <- triangulation.triangles) {
      val a = points(t.ptId1.id); val e1 = points(t.ptId2.id) - a; val e2 = points(t.ptId3.id) - a
      val n = e1.crossproduct(e2)
      for (p <- t.pointIds) acc(p.id) = acc(p.id) + n
    }
    new SurfacePointProperty[Vector[_3D]](triangulation, acc.toIndexedSeq.map(n => if (n.norm2 > 0) n.normalize else n))
  }

  lazy val pointSet: UnstructuredPointsDomain[_3D] = UnstructuredPointsDomain(points)

  def transform(f: Point[_3D] => Point[_3D]): TriangleMesh3D = TriangleMesh3D(points.map(f), triangulation)

  def operations: TriangleMesh3D.Operations = new TriangleMesh3D.Operations(this)
}

object TriangleMesh3D {
  class Operations(mesh: TriangleMesh3D) {
    /** Drops points that no triangle references and renumbers the rest in order; triangles keep their order. */
    def compact: Compaction = {
      val used = mesh.triangulation.pointIds.map(_.id)
      val fwd = Array.fill(mesh.points.length)(-1)
      used.zipWithIndex.foreach { case (old, nu) => fwd(old) = nu }
      val cells = mesh.triangulation.triangles.map(t => TriangleCell(PointId(fwd(t.ptId1.id)), PointId(fwd(t.ptId2.id)), PointId(fwd(t.ptId3.id))))
      new Compaction(TriangleMesh3D(used.map(mesh.points), TriangleList(cells)), i => i, fwd(_), used)
    }
  }
  class Compaction(val transformedMesh: TriangleMesh3D, val triangleBackMap: Int => Int, val pointFwdMap: Int => Int, val pointBackMap: Int => Int)
}
