package faces.render.prt.transfersimulation

import faces.render.prt.geometry.octree.RaycastOctree
import faces.render.prt.geometry.{AABB, Ray}
import faces.render.prt.numerics.VectorsOnUnitSphere
import scalismo.geometry.Vector
import scalismo.mesh.{TriangleId, TriangleMesh3D}

/**
  * Self-occlusion of a mesh: per point, per ray direction (in direction order) the first hit (triangle, distance from
  * the point) or None.
  */
case class OcclusionInformation(raycastDirections: VectorsOnUnitSphere,
                                data: IndexedSeq[IndexedSeq[Option[(TriangleId, Double)]]]) {
  def numberOfPoints: Int = data.size
  def atPoint(i: Int): IndexedSeq[Option[(TriangleId, Double)]] = data(i)
  def buffered: OcclusionInformation = this
}

object OcclusionInformation {
  def forMesh(mesh: TriangleMesh3D, sampleCount: Int): OcclusionInformation =
    forMesh(mesh, VectorsOnUnitSphere(sampleCount, VectorsOnUnitSphere.SphericalGrid))

  /** Casts every direction from every point through an octree; rays start ε along the direction (off the point's own triangles). */
  def forMesh(mesh: TriangleMesh3D, samples: VectorsOnUnitSphere): OcclusionInformation = {
    val octree = RaycastOctree(mesh, 6)
    val points = mesh.position.pointData
    val eps = 1e-5 * AABB(points.map(p => Vector.parametricToConcrete3D(p.toVector))).size.norm
    val data = points.indices.par.map { i =>
      samples.directions.map(d => octree.fastRaycast(Ray(points(i) + d * eps, d)).map(hit => (TriangleId(hit.triangleId), hit.t + eps)))
    }
    OcclusionInformation(samples, data.toIndexedSeq)
  }
}
