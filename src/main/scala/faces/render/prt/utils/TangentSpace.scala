package faces.render.prt.utils

import breeze.linalg.DenseMatrix
import faces.render.prt.geometry
import scalismo.geometry._
import scalismo.mesh.{SurfacePointProperty, TriangleList, TriangleMesh3D}

import scalismo.faces.io.msh.MSHMesh

import scala.collection.mutable.ArrayBuffer

/**
  * Per-vertex tangent space TBN matrices on the triangle mesh
  *
  * TBN = transpose of [[tangent] [bitangent] [normal]] matrix
  * TBN^T or [[tangent] [bitangent] [normal]] transforms from tangent space to world space
  * TBN^-1 transforms from world to tangent
  */
class TangentSpace(
  triangulation: TriangleList,
  matrices: IndexedSeq[DenseMatrix[Double]]
) extends SurfacePointProperty[DenseMatrix[Double]](triangulation, matrices)(Interpolators.DenseMatrixInterpolator)

object TangentSpace extends Serializable {

  /** Construct TBN matrices on the vertex pf the model. A UV channel must be present on the MSHMesh. */
  def fromUV(mesh: MSHMesh, smooth: Boolean = true): TangentSpace = {
    val uv =
      new SurfacePointProperty[Point[_2D]](mesh.triangulation, mesh.textureCoordinates.map(p => Point(p.x, p.y)))
    apply(uv, mesh.triangleMesh, smooth)
  }

  /** Construct TBN matrices using an arbitrary parameterization. */
  def arbitrary(mesh: TriangleMesh3D, smooth: Boolean = true): TangentSpace = {
    // Cylindrical map around the y axis: u is height plus radius/100, v the angle from atan2(x,
    // z). For (0, 2, 100), u = 2 + 1 = 3 and v = 0. v jumps between -π and π where x changes sign
    // behind the mesh (z < 0).
    val uv = mesh.position.mapPoints(
      p => Point(p.y + math.sqrt(p.z * p.z + p.x * p.x) / 100.0, math.atan2(p.x, p.z))
    )
    apply(uv, mesh, smooth)
  }

  /** Restore tangent space from TBN. */
  def apply(triangulation: TriangleList, matrices: IndexedSeq[DenseMatrix[Double]]): TangentSpace = {
    new TangentSpace(triangulation, matrices)
  }

  /** Create an instance given a UV map. */
  def apply(textureMapping: SurfacePointProperty[Point[_2D]], mesh: TriangleMesh3D, smooth: Boolean = true): TangentSpace = {
    apply(textureMapping, mesh.vertexNormals, mesh.position, mesh.triangulation, smooth)
  }

  /** Create an instance given all the required components. */
  def apply(
    textureMapping: SurfacePointProperty[Point[_2D]],
    normals: SurfacePointProperty[Vector[_3D]],
    surface: SurfacePointProperty[Point[_3D]],
    triangulation: TriangleList,
    smooth: Boolean
  ): TangentSpace = {

    val data = NormalMaps.tangentsBitangentsPerTriangle(textureMapping, surface, triangulation)

    val v = surface.pointData
    val n = normals.pointData

    // selects duplicated vertices
    val predicate = (i: Int, j: Int) =>
      // Duplicates must lie within 0.01 of each other and have normals whose dot product is within
      // 0.01 of 1.
      if ((v(j) - v(i)).norm < 1e-2f
        && math.abs(1.0 - n(j).dot(n(i))) < 1e-2f) true
      else false

    // Normals are smoothed with the same predicate, so all three TBN rows agree across duplicated
    // vertices.
    val tbn = (
      if (smooth) smoothDuplicates(data._1.pointData, v, predicate) else data._1.pointData,
      if (smooth) smoothDuplicates(data._2.pointData, v, predicate) else data._2.pointData,
      if (smooth) smoothDuplicates(normals.pointData, v, predicate) else normals.pointData
    )

    new TangentSpace(
      triangulation,
      tbn.zipped
        .map(
          (t, b, n) => {
            // The normal goes in first and comes back first, but the matrix rows are stored as
            // tangent, bitangent, normal.
            val (n1, t1, b1) = geometry.VectorUtils.orthoNormalize(n, t, b)

            // rows: tangent, bitangent, normal
            DenseMatrix.vertcat(t1.toBreezeVector.toDenseMatrix, b1.toBreezeVector.toDenseMatrix, n1.toBreezeVector.toDenseMatrix)
          }
        )
        .toIndexedSeq
    )
  }

  def orthonormalize(tbn: DenseMatrix[Double]): DenseMatrix[Double] = {
    val t = tbn(0, ::).t
    val b = tbn(1, ::).t
    val n = tbn(2, ::).t

    val (n1, t1, b1) = geometry.VectorUtils.orthoNormalize(Vector(n.toArray), Vector(t.toArray), Vector(b.toArray))

    DenseMatrix.vertcat(t1.toBreezeVector.toDenseMatrix, b1.toBreezeVector.toDenseMatrix, n1.toBreezeVector.toDenseMatrix)
  }

  // smooth identical vertices as identified by predicate
  def smoothDuplicates(
    property: IndexedSeq[Vector[_3D]],
    vertices: IndexedSeq[Point[_3D]],
    predicate: (Int, Int) => Boolean
  ): IndexedSeq[Vector[_3D]] = {
    implicit class PointExt(v: Point[_3D]) {
      /**
       * XOR of the coordinate hashes groups only bit-identical positions. Collisions, such as
       * equal x and y cancelling out, only add extra predicate tests.
       */
      def getHash = v.x.hashCode() ^ v.y.hashCode() ^ v.z.hashCode()
    }

    val smoothed = Array.fill(property.length)(Vector.zeros[_3D])
    // group by position hash
    vertices.indices
      .groupBy(i => vertices(i).getHash)
      .foreach(entry => {
        val identicalPos = entry._2
        // Each index rebuilds its own group and writes the average to every member. Later passes
        // overwrite earlier results for the same indices.
        identicalPos.foreach(i => {
          val similar = new ArrayBuffer[Int](4)
          for (j <- identicalPos.filter(predicate(i, _))) similar += j
          val average = if (similar.length == 1) {
            property(similar.head)
          } else {
            similar.map(property).fold(Vector.zeros[_3D])(_ + _) / similar.size.toDouble
          }
          similar.foreach(smoothed(_) = average)
        })
      })

    smoothed
  }
}
