// Stand-in for scalismo-faces scalismo.faces.io.MoMoIO: reads a linear morphable model from HDF5 (via io.jhdf).
// Layout (n vertices, m triangles, k landmarks; float64 or float32 numbers, int32 or int64 indices):
//   /reference/points     [n, 3]  reference vertex positions
//   /reference/triangles  [m, 3]  vertex indices (0-based)
//   /shape/mean           [3n]    x0 y0 z0 x1 ...        /shape/basis [3n, rs]  /shape/stddev [rs]
//   /color/mean           [3n]    r0 g0 b0 r1 ... (0..1) /color/basis [3n, rc]  /color/stddev [rc]
//   /expression/...       optional, same as /shape (mean = displacement added to the shape); absent = rank 0
//   /landmarks/pointIds   [k]     vertex index of each landmark (optional group)
//   /landmarks/names      int8 [bytes]: the k names as UTF-8, separated by '\n', in pointIds order
// Part instance = mean + basis * diag(stddev) * coefficients (coefficients standard normal); with orthonormal basis
// columns, stddev^2 are the PCA variances.
package scalismo.faces.io

import java.io.File
import java.net.URI

import breeze.linalg.{DenseMatrix, DenseVector}
import io.jhdf.HdfFile
import scalismo.common.{PointId, UnstructuredPointsDomain}
import scalismo.faces.momo.{MoMoExpress, PancakeDLRGP}
import scalismo.geometry.{Point, _3D}
import scalismo.mesh.{TriangleCell, TriangleList, TriangleMesh3D}
import scalismo.statisticalmodel.DiscreteLowRankGaussianProcess

import scala.util.Try

object MoMoIO {
  def read(uri: URI): Try[MoMoExpress] = read(new File(uri))

  def read(file: File): Try[MoMoExpress] = Try {
    val h5 = new HdfFile(file)
    try {
      def has(path: String) = Try(h5.getByPath(path)).isSuccess
      def dims(path: String): Array[Int] = h5.getDatasetByPath(path).getDimensions
      def doubles(path: String): Array[Double] = h5.getDatasetByPath(path).getDataFlat match {
        case a: Array[Double] => a
        case a: Array[Float] => a.map(_.toDouble)
        case a: Array[Int] => a.map(_.toDouble)
        case a: Array[Long] => a.map(_.toDouble)
        case a: Array[Byte] => a.map(_.toDouble)
      }
      def ints(path: String): Array[Int] = doubles(path).map(_.toInt)
      val pts = doubles("/reference/points").grouped(3).map(p => Point(p(0), p(1), p(2))).toIndexedSeq
      val tris = ints("/reference/triangles").grouped(3).map(t => TriangleCell(PointId(t(0)), PointId(t(1)), PointId(t(2)))).toIndexedSeq
      val reference = TriangleMesh3D(pts, TriangleList(tris))
      val domain = UnstructuredPointsDomain[_3D](pts)
      def part[V](name: String): PancakeDLRGP[_3D, UnstructuredPointsDomain[_3D], V] =
        if (!has(s"/$name/mean")) PancakeDLRGP(DiscreteLowRankGaussianProcess[_3D, UnstructuredPointsDomain[_3D], V](domain,
          DenseVector.zeros[Double](3 * pts.length), DenseVector.zeros[Double](0), DenseMatrix.zeros[Double](3 * pts.length, 0)))
        else {
          val d = dims(s"/$name/basis")
          val sd = DenseVector(doubles(s"/$name/stddev"))
          // row-major [3n, r] -> column-major matrix
          val basis = new DenseMatrix(d(1), d(0), doubles(s"/$name/basis")).t.copy
          PancakeDLRGP(DiscreteLowRankGaussianProcess[_3D, UnstructuredPointsDomain[_3D], V](domain,
            DenseVector(doubles(s"/$name/mean")), sd *:* sd, basis))
        }
      val landmarks: Map[String, PointId] =
        if (!has("/landmarks/pointIds")) Map.empty
        else {
          val names = new String(doubles("/landmarks/names").map(_.toByte), "UTF-8").split("\n").filter(_.nonEmpty)
          names.zip(ints("/landmarks/pointIds").map(PointId(_))).toMap
        }
      new MoMoExpress(reference, part("shape"), part("color"), part("expression"), landmarks)
    } finally h5.close()
  }
}
