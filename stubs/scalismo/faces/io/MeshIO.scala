// Stand-in for scalismo-faces scalismo.faces.io.MeshIO: meshes by file extension. ".msh" / ".msh.gz" go through
// MSHMeshIO (layout in its header). ".ply" is ASCII PLY 1.0: header lines "ply", "format ascii 1.0",
// "element vertex N" with properties x y z [nx ny nz] [red green blue [alpha]] (uchar 0..255 or float 0..1),
// "element face M" with "property list uchar int vertex_indices", "end_header", then N vertex rows and M face rows
// "k i1 .. ik" (polygons are read as triangle fans). Other elements are skipped. Written meshes carry
// uchar colours and float normals when present (per point: mean of the property's values at the point's corners).
package scalismo.faces.io

import java.io.{File, PrintWriter}
import scala.io.Source
import scala.util.Try
import scalismo.common.PointId
import scalismo.faces.color.RGBA
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.mesh.OptionalColorNormalMesh3D
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh._

object MeshIO {
  def read(file: File): Try[OptionalColorNormalMesh3D] =
    if (file.getName.endsWith(".ply")) readPLY(file)
    else MSHMeshIO.read(file).map { m =>
      val colorNormal = m.colorNormalMesh
      new OptionalColorNormalMesh3D(m.triangleMesh, colorNormal.map(_.color), colorNormal.map(_.normals).orElse(Some(m.triangleMesh.vertexNormals)))
    }

  def write(mesh: OptionalColorNormalMesh3D, file: File): Try[Unit] =
    if (file.getName.endsWith(".ply")) writePLY(mesh, file) else MSHMeshIO.write(mesh.shape, mesh.color, mesh.normals, file)

  private def readPLY(file: File): Try[OptionalColorNormalMesh3D] = Try {
    val src = Source.fromFile(file, "US-ASCII")
    try {
      val lines = src.getLines().map(_.trim).filter(_.nonEmpty)
      // elements in header order: (name, count, property names, property types)
      val elements = scala.collection.mutable.ArrayBuffer[(String, Int, IndexedSeq[String], IndexedSeq[String])]()
      var line = lines.next()
      while (line != "end_header") {
        val t = line.split("\\s+")
        if (t(0) == "format" && t(1) != "ascii") throw new IllegalArgumentException(s"only ASCII PLY is supported: $file")
        if (t(0) == "element") elements += ((t(1), t(2).toInt, IndexedSeq.empty, IndexedSeq.empty))
        if (t(0) == "property") { val (n, c, ps, ts) = elements.last; elements(elements.length - 1) = (n, c, ps :+ t.last, ts :+ t(1)) }
        line = lines.next()
      }
      var points = IndexedSeq.empty[Point[_3D]]
      var normals = Option.empty[IndexedSeq[Vector[_3D]]]
      var colors = Option.empty[IndexedSeq[RGBA]]
      var triangles = IndexedSeq.empty[TriangleCell]
      for ((name, count, props, types) <- elements) {
        val rows = IndexedSeq.fill(count)(lines.next().split("\\s+").map(_.toDouble))
        if (name == "vertex") {
          def col(p: String): Option[Int] = Some(props.indexOf(p)).filter(_ >= 0)
          def get(r: Array[Double], p: String, default: Double): Double = col(p).map(r(_)).getOrElse(default)
          val colorScale = col("red").map(i => if (types(i).startsWith("uchar") || types(i).startsWith("uint8")) 255.0 else 1.0).getOrElse(1.0)
          points = rows.map(r => Point(get(r, "x", 0), get(r, "y", 0), get(r, "z", 0)))
          if (col("nx").isDefined) normals = Some(rows.map(r => Vector(get(r, "nx", 0), get(r, "ny", 0), get(r, "nz", 0))))
          if (col("red").isDefined) colors = Some(rows.map(r => RGBA(get(r, "red", 0) / colorScale, get(r, "green", 0) / colorScale,
            get(r, "blue", 0) / colorScale, get(r, "alpha", colorScale) / colorScale)))
        }
        if (name == "face") triangles = rows.flatMap { r =>
          val ids = r.slice(1, 1 + r(0).toInt).map(i => PointId(i.toInt))
          (2 until ids.length).map(k => TriangleCell(ids(0), ids(k - 1), ids(k)))
        }
      }
      val shape = TriangleMesh3D(points, TriangleList(triangles))
      new OptionalColorNormalMesh3D(shape, colors.map(c => SurfacePointProperty(shape.triangulation, c)), normals.map(n => SurfacePointProperty(shape.triangulation, n)))
    } finally src.close()
  }

  private def writePLY(mesh: OptionalColorNormalMesh3D, file: File): Try[Unit] = Try {
    val points = mesh.shape.position.pointData
    val normals = mesh.normals.map(MSHMeshIO.perPoint(_))
    val colors = mesh.color.map(MSHMeshIO.perPoint(_))
    val w = new PrintWriter(file, "US-ASCII")
    try {
      w.println("ply\nformat ascii 1.0")
      w.println(s"element vertex ${points.length}\nproperty float x\nproperty float y\nproperty float z")
      if (normals.isDefined) w.println("property float nx\nproperty float ny\nproperty float nz")
      if (colors.isDefined) w.println("property uchar red\nproperty uchar green\nproperty uchar blue\nproperty uchar alpha")
      w.println(s"element face ${mesh.shape.triangulation.triangles.length}\nproperty list uchar int vertex_indices\nend_header")
      def byte(v: Double): Long = math.round(math.max(0.0, math.min(1.0, v)) * 255)
      for (i <- points.indices) {
        val p = points(i)
        val n = normals.map(ns => s" ${ns(i).x} ${ns(i).y} ${ns(i).z}").getOrElse("")
        val c = colors.map(cs => s" ${byte(cs(i).r)} ${byte(cs(i).g)} ${byte(cs(i).b)} ${byte(cs(i).a)}").getOrElse("")
        w.println(s"${p.x} ${p.y} ${p.z}$n$c")
      }
      mesh.shape.triangulation.triangles.foreach(t => w.println(s"3 ${t.ptId1.id} ${t.ptId2.id} ${t.ptId3.id}"))
    } finally w.close()
  }
}
