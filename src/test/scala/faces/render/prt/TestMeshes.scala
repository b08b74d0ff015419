package faces.render.prt

import scalismo.common.PointId
import scalismo.geometry.Point
import scalismo.mesh.{TriangleCell, TriangleList, TriangleMesh3D}

/** Small meshes for the tests. */
object TestMeshes {
  /**
    * Ground grid in z = 0 over [−2, 2]² (normal +z, 32 triangles; vertex 12 = centre, 24 = corner (2, 2)); with
    * `occluder`, triangle 32 hovers in z = 1 over the centre.
    */
  def ground(occluder: Boolean): TriangleMesh3D = {
    val grid = for (j <- 0 to 4; i <- 0 to 4) yield Point(i - 2.0, j - 2.0, 0.0)
    val cells = for (j <- 0 until 4; i <- 0 until 4; k = j * 5 + i; c <- Seq((k, k + 1, k + 6), (k, k + 6, k + 5))) yield c
    val extra = if (occluder) Seq(Point(-1.0, -1.0, 1.0), Point(1.0, -1.0, 1.0), Point(0.0, 1.0, 1.0)) else Seq()
    val cells2 = if (occluder) cells :+ ((25, 26, 27)) else cells
    TriangleMesh3D(grid ++ extra, TriangleList(cells2.map { case (a, b, c) => TriangleCell(PointId(a), PointId(b), PointId(c)) }))
  }
}
