// Stand-in for scalismo-faces scalismo.faces.io.msh: MSHMesh (a mesh file's content) and MSHMeshIO.
// File layout: UTF-8 text, gzip-compressed when the name ends in ".gz". Blank lines and lines starting with '#'
// are ignored. Sections, each a header line followed by its rows (one value tuple per line, space separated):
//   points N       then N rows  x y z
//   triangles M    then M rows  i j k        (0-based point indices)
//   colors N       then N rows  r g b a      (optional, per point, in [0, 1])
//   normals N      then N rows  nx ny nz     (optional, per point)
//   texcoords N    then N rows  u v          (optional, per point; u to the right, v down, both in [0, 1])
//   texture NAME                             (optional, an image file relative to the mesh file's folder)
// MSHMeshIO.write writes points, triangles, and colors/normals when given (per point: mean of the property's
// values at that point's corners).
package scalismo.faces.io.msh

import java.io._
import java.util.zip.{GZIPInputStream, GZIPOutputStream}
import scala.collection.mutable
import scala.io.Source
import scala.util.Try
import scalismo.common.PointId
import scalismo.faces.color.{ColorBlender, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.io.PixelImageIO
import scalismo.faces.mesh.{ColorNormalMesh3D, TextureMappedProperty, VertexColorMesh3D, VertexPropertyPerTriangle}
import scalismo.geometry.{Point, Vector, _2D, _3D}
import scalismo.mesh._
import scalismo.numerics.ValueInterpolator

class MSHMesh(val triangleMesh: TriangleMesh3D, val color: IndexedSeq[RGBA], val normals: IndexedSeq[Vector[_3D]],
              val textureCoordinates: IndexedSeq[Point[_2D]], val texture: Option[PixelImage[RGBA]]) {
  def triangulation: TriangleList = triangleMesh.triangulation
  def getVertexColor: Option[MeshSurfaceProperty[RGBA]] = vertexColorMesh.map(_.color)
  def vertexColorMesh: Option[VertexColorMesh3D] =
    if (color.isEmpty) None else Some(VertexColorMesh3D(triangleMesh, SurfacePointProperty(triangulation, color)))
  /** Texture colour through the per-point texture coordinates (blended with pointBlender). */
  def getSingleTextureColor(implicit pointBlender: ColorBlender[Point[_2D]], colorBlender: ColorBlender[RGBA]): Option[TextureMappedProperty[RGBA]] =
    for (tex <- texture if textureCoordinates.nonEmpty) yield {
      val pixelCoordinates = textureCoordinates.map(p => Point(p.x * tex.width, p.y * tex.height))
      val mapping = new VertexPropertyPerTriangle[Point[_2D]](triangulation, triangulation.triangles.map(_.pointIds.map(_.id)), pixelCoordinates)
      TextureMappedProperty(triangulation, mapping, tex)
    }
  /** Vertex colour, else texture colour; normals from the file, else the shape's vertex normals. */
  def colorNormalMesh: Option[ColorNormalMesh3D] = getVertexColor.orElse(getSingleTextureColor).map { c =>
    ColorNormalMesh3D(triangleMesh, c, if (normals.isEmpty) triangleMesh.vertexNormals else SurfacePointProperty(triangulation, normals))
  }
}

object MSHMeshIO {
  def read(file: File): Try[MSHMesh] = Try {
    val in: InputStream = new BufferedInputStream(new FileInputStream(file))
    val src = Source.fromInputStream(if (file.getName.endsWith(".gz")) new GZIPInputStream(in) else in, "UTF-8")
    val sections = mutable.Map[String, IndexedSeq[Array[Double]]]()
    var texture: Option[PixelImage[RGBA]] = None
    try {
      val lines = src.getLines().map(_.trim).filter(l => l.nonEmpty && !l.startsWith("#"))
      while (lines.hasNext) {
        val header = lines.next().split("\\s+", 2)
        if (header(0) == "texture") texture = Some(PixelImageIO.read[RGBA](new File(file.getAbsoluteFile.getParentFile, header(1))).get)
        else sections(header(0)) = IndexedSeq.fill(header(1).toInt)(lines.next().split("\\s+").map(_.toDouble))
      }
    } finally src.close()
    def rows(name: String): IndexedSeq[Array[Double]] = sections.getOrElse(name, IndexedSeq.empty)
    val mesh = TriangleMesh3D(rows("points").map(r => Point(r(0), r(1), r(2))),
      TriangleList(rows("triangles").map(r => TriangleCell(PointId(r(0).toInt), PointId(r(1).toInt), PointId(r(2).toInt)))))
    new MSHMesh(mesh, rows("colors").map(r => RGBA(r(0), r(1), r(2), r(3))), rows("normals").map(r => Vector(r(0), r(1), r(2))),
      rows("texcoords").map(r => Point(r(0), r(1))), texture)
  }

  private[io] def perPoint[A: ValueInterpolator](p: MeshSurfaceProperty[A]): IndexedSeq[A] = p match {
    case s: SurfacePointProperty[A @unchecked] => s.pointData
    case _ => SurfacePointProperty.averagedPointProperty(p).pointData
  }

  def write(mesh: VertexColorMesh3D, file: File): Try[Unit] = write(mesh.shape, Some(mesh.color), None, file)

  def write(mesh: TriangleMesh3D, color: Option[MeshSurfaceProperty[RGBA]], normals: Option[MeshSurfaceProperty[Vector[_3D]]], file: File): Try[Unit] = Try {
    val out: OutputStream = new BufferedOutputStream(new FileOutputStream(file))
    val w = new PrintWriter(new OutputStreamWriter(if (file.getName.endsWith(".gz")) new GZIPOutputStream(out) else out, "UTF-8"))
    try {
      val points = mesh.position.pointData
      w.println(s"points ${points.length}")
      points.foreach(p => w.println(s"${p.x} ${p.y} ${p.z}"))
      w.println(s"triangles ${mesh.triangulation.triangles.length}")
      mesh.triangulation.triangles.foreach(t => w.println(s"${t.ptId1.id} ${t.ptId2.id} ${t.ptId3.id}"))
      for (c <- color) {
        val data = perPoint(c)
        w.println(s"colors ${data.length}")
        data.foreach(v => w.println(s"${v.r} ${v.g} ${v.b} ${v.a}"))
      }
      for (n <- normals) {
        val data = perPoint(n)
        w.println(s"normals ${data.length}")
        data.foreach(v => w.println(s"${v.x} ${v.y} ${v.z}"))
      }
    } finally w.close()
  }
}
