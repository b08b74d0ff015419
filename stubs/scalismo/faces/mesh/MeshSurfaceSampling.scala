// Stand-in for scalismo-faces scalismo.faces.mesh: MeshSurfaceSampling (random surface points, area-uniform or
// weighted by a mask) and MeshOperations (masking a mesh by a point predicate).
package scalismo.faces.mesh

import scala.language.implicitConversions
import scalismo.common.PointId
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleCell, TriangleId, TriangleList, TriangleMesh3D}
import scalismo.utils.Random

object MeshSurfaceSampling {
  type Sample = IndexedSeq[(TriangleId, BarycentricCoordinates)]

  /** n points with triangle chosen with probability proportional to weight(t) and uniform position inside it. */
  private def sample(n: Int, mesh: TriangleMesh3D, weight: (TriangleId, Double) => Double)(implicit rnd: Random): Sample = {
    val p = mesh.position.pointData
    val cumulative = mesh.triangulation.triangles.zipWithIndex.map { case (t, i) =>
      val a = p(t.ptId1.id); val e1 = p(t.ptId2.id) - a; val e2 = p(t.ptId3.id) - a
      weight(TriangleId(i), 0.5 * e1.crossproduct(e2).norm)
    }.scanLeft(0.0)(_ + _).tail.toArray
    val r = rnd.scalaRandom
    IndexedSeq.fill(n) {
      val u = r.nextDouble() * cumulative.last
      val i = java.util.Arrays.binarySearch(cumulative, u)
      val s = math.sqrt(r.nextDouble()); val v = r.nextDouble()
      (TriangleId(math.min(cumulative.length - 1, if (i >= 0) i + 1 else -i - 1)), BarycentricCoordinates(1 - s, s * (1 - v), s * v))
    }
  }

  /** n points uniformly distributed over the surface area. */
  def sampleUniformlyOnSurface(n: Int, mesh: TriangleMesh3D)(implicit rnd: Random): Sample = sample(n, mesh, (_, area) => area)
  def sampleUniformlyOnSurface(n: Int): UniformSampler = new UniformSampler(n)

  class UniformSampler(n: Int) {
    def apply(mesh: TriangleMesh3D)(implicit rnd: Random): Sample = sampleUniformlyOnSurface(n, mesh)
    def apply(mesh: TriangleMesh3D, rnd: Random)(implicit d: DummyImplicit): Sample = sampleUniformlyOnSurface(n, mesh)(rnd)
  }
  object UniformSampler {
    implicit def toFunction(s: UniformSampler)(implicit rnd: Random): TriangleMesh3D => Sample = mesh => s(mesh, rnd)
  }

  /** n points with density proportional to mask (mean of its corner values per triangle) times area. */
  def sampleAccordingToMask(mask: MeshSurfaceProperty[Double], n: Int, mesh: TriangleMesh3D)(implicit rnd: Random): Sample =
    sample(n, mesh, (tid, area) => area * (mask(tid, BarycentricCoordinates.v0) + mask(tid, BarycentricCoordinates.v1) + mask(tid, BarycentricCoordinates.v2)) / 3)
}

object MeshOperations {
  /** Keeps the points where `keep` holds and the triangles whose three points are kept, renumbered in order. */
  def maskPoints(mesh: TriangleMesh3D, keep: PointId => Boolean): MaskedMesh = new MaskedMesh(mesh, keep)

  class MaskedMesh(mesh: TriangleMesh3D, keep: PointId => Boolean) {
    private val keptPoints = mesh.position.pointData.indices.filter(i => keep(PointId(i)))
    private val fwd = { val a = Array.fill(mesh.position.pointData.length)(-1); keptPoints.zipWithIndex.foreach { case (o, n) => a(o) = n }; a }
    private val keptTriangles = mesh.triangulation.triangles.indices.filter(t => mesh.triangulation.triangles(t).pointIds.forall(p => fwd(p.id) >= 0))
    val transformedMesh: TriangleMesh3D = TriangleMesh3D(keptPoints.map(mesh.position.pointData),
      TriangleList(keptTriangles.map { t => val c = mesh.triangulation.triangles(t); TriangleCell(PointId(fwd(c.ptId1.id)), PointId(fwd(c.ptId2.id)), PointId(fwd(c.ptId3.id))) }))
    /** Id in the original mesh of a point of the transformed mesh. */
    def pointBackMap(id: PointId): PointId = PointId(keptPoints(id.id))
    /** The property on the transformed mesh (same values on the kept triangles). */
    def applyToSurfaceProperty[A](p: MeshSurfaceProperty[A]): MeshSurfaceProperty[A] = new MeshSurfaceProperty[A] {
      override def triangulation: TriangleList = transformedMesh.triangulation
      override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A = p(TriangleId(keptTriangles(triangleId.id)), bcc)
    }
  }
}
