package faces.apps.prt.mesh

import java.io.File
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files

import scala.util.Try

import scalismo.common.PointId
import scalismo.faces.color.RGBA
import scalismo.faces.io.msh.MSHMesh
import scalismo.geometry.Point3D
import scalismo.mesh.{TriangleCell, TriangleList, TriangleMesh3D}

/**
 * PLY meshes (Stanford polygon format).
 *
 * Reads `ascii 1.0`, `binary_little_endian 1.0` and `binary_big_endian 1.0`: element `vertex` with `x y z` and
 * optional `red green blue [alpha]` (integer types are divided by 255, float types taken as 0-1), element `face`
 * with the list `vertex_indices` (or `vertex_index`), polygons fan-triangulated; other properties and elements
 * are skipped by their declared types.
 *
 * Writes `binary_little_endian 1.0`: per vertex `float x y z` and, when the mesh has vertex colours,
 * `uchar red green blue alpha`; per face `list uchar int vertex_indices`.
 */
object PlyMesh {

  def readPly(file: File): Try[MSHMesh] = Try {
    val bytes = Files.readAllBytes(file.toPath)
    val text = new String(bytes, "ISO-8859-1")
    val headerEnd = text.indexOf("end_header")
    require(text.startsWith("ply") && headerEnd > 0, s"not a PLY file: $file")
    val start = text.indexOf('\n', headerEnd) + 1
    var format = ""
    // (name, count, properties); a property is its header words after "property", e.g. List("list", "uchar", "int", "vertex_indices")
    val elements = scala.collection.mutable.ArrayBuffer[(String, Int, scala.collection.mutable.ArrayBuffer[List[String]])]()
    for (line <- text.substring(0, headerEnd).split("\n").map(_.trim.split("\\s+").toList)) line match {
      case "format" :: f :: _ => format = f
      case "element" :: name :: n :: _ => elements += ((name, n.toInt, scala.collection.mutable.ArrayBuffer()))
      case "property" :: p => elements.last._3 += p
      case _ =>
    }

    val next: String => Double = format match {
      case "ascii" =>
        val tokens = text.substring(start).trim.split("\\s+").iterator
        _ => tokens.next().toDouble
      case f =>
        val b = ByteBuffer.wrap(bytes, start, bytes.length - start)
          .order(if (f == "binary_little_endian") ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
        t => t match {
          case "char" | "int8" => b.get.toDouble
          case "uchar" | "uint8" => (b.get & 0xff).toDouble
          case "short" | "int16" => b.getShort.toDouble
          case "ushort" | "uint16" => (b.getShort & 0xffff).toDouble
          case "int" | "int32" => b.getInt.toDouble
          case "uint" | "uint32" => (b.getInt & 0xffffffffL).toDouble
          case "float" | "float32" => b.getFloat.toDouble
          case "double" | "float64" => b.getDouble
        }
    }

    var points = IndexedSeq[Point3D]()
    var colors: Option[IndexedSeq[RGBA]] = None
    var triangles = IndexedSeq[TriangleCell]()
    for ((name, n, props) <- elements) {
      // one row per item, one value list per property, read in file order
      val rows = IndexedSeq.fill(n)(props.map {
        case "list" :: countType :: itemType :: _ => IndexedSeq.fill(next(countType).toInt)(next(itemType))
        case valueType :: _ => IndexedSeq(next(valueType))
      })
      val names = props.map(_.last)
      def column(p: String) = names.indexOf(p)
      name match {
        case "vertex" =>
          points = rows.map(r => Point3D(r(column("x")).head, r(column("y")).head, r(column("z")).head))
          if (names.contains("red")) {
            val scale = if (props(column("red")).head.startsWith("float") || props(column("red")).head == "double") 1.0 else 255.0
            def channel(r: Seq[IndexedSeq[Double]], p: String) = if (column(p) < 0) 1.0 else r(column(p)).head / scale
            colors = Some(rows.map(r => RGBA(channel(r, "red"), channel(r, "green"), channel(r, "blue"), channel(r, "alpha"))))
          }
        case "face" =>
          val f = names.indexWhere(p => p == "vertex_indices" || p == "vertex_index")
          triangles = rows.flatMap { r =>
            val v = r(f).map(i => PointId(i.toInt))
            (1 until v.size - 1).map(k => TriangleCell(v(0), v(k), v(k + 1)))
          }
        case _ =>
      }
    }
    new MSHMesh(TriangleMesh3D(points, TriangleList(triangles)), colors.getOrElse(IndexedSeq.empty), IndexedSeq.empty, IndexedSeq.empty, None)
  }

  def write(mesh: MSHMesh, file: File): Try[Unit] = Try {
    val points = mesh.triangleMesh.position.pointData
    val triangles = mesh.triangleMesh.triangulation.triangles
    val colors = Some(mesh.color).filter(_.nonEmpty)
    val header = "ply\nformat binary_little_endian 1.0\n" +
      s"element vertex ${points.size}\nproperty float x\nproperty float y\nproperty float z\n" +
      colors.fold("")(_ => "property uchar red\nproperty uchar green\nproperty uchar blue\nproperty uchar alpha\n") +
      s"element face ${triangles.size}\nproperty list uchar int vertex_indices\nend_header\n"
    val b = ByteBuffer.allocate(points.size * (if (colors.isDefined) 16 else 12) + triangles.size * 13).order(ByteOrder.LITTLE_ENDIAN)
    def uchar(v: Double) = math.round(math.min(math.max(v, 0.0), 1.0) * 255).toByte
    for (i <- points.indices) {
      b.putFloat(points(i).x.toFloat).putFloat(points(i).y.toFloat).putFloat(points(i).z.toFloat)
      colors.foreach { c => b.put(uchar(c(i).r)).put(uchar(c(i).g)).put(uchar(c(i).b)).put(uchar(c(i).a)) }
    }
    for (t <- triangles) b.put(3.toByte).putInt(t.ptId1.id).putInt(t.ptId2.id).putInt(t.ptId3.id)
    Option(file.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
    Files.write(file.toPath, header.getBytes("US-ASCII") ++ b.array)
  }
}
