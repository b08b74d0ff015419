package scalismo.faces

import java.nio.file.Files

import scalismo.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.io.MeshIO
import scalismo.faces.mesh._
import scalismo.faces.parameters.RenderParameter
import scalismo.geometry.{Point, _2D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId, TriangleList, TriangleMesh3D}

object Rendering extends App {

  val rps: RenderParameter = ???
  val mesh: TriangleMesh3D = ???
  val renderer: PixelImage[Option[RGB]] = ???

  {
    val surface1 = new MeshSurfaceProperty[RGB] {
      override def onSurface(tid: TriangleId, bcc: BarycentricCoordinates): RGB = RGB.White
      override def triangulation: TriangleList = mesh.triangulation
    }

    val surface2 = new MeshSurfaceProperty[RGB] {
      override def onSurface(tid: TriangleId, bcc: BarycentricCoordinates): RGB = RGB.White
      override def triangulation: TriangleList = mesh.triangulation
    }
  }
}

object ExtractScanData extends App {
  scalismo.initialize()

  val input = "/export/faces/data/basel_data/marked/final/"
  val id = "00212_20070320_02553_joy"

  //create directory for half-processed files
  val outputDir = s"/tmp/$id"
  private val tempDir = new java.io.File(outputDir)
  if (!tempDir.exists()) {
    Files.createDirectory(tempDir.toPath)
  }

  //link source files
  for (pod <- 0 to 3) {
    val filename = s"$id$pod.msh.gz"
    val sourceDir = s"$input/$id/weighted/"

    val linkFile = new java.io.File(outputDir, filename)
    // Existing links are kept, so running again skips them instead of failing with an
    // already-exists error from createSymbolicLink.
    if (!linkFile.exists()) {
      Files.createSymbolicLink(linkFile.toPath, new java.io.File(sourceDir, filename).toPath)
    }
  }

  //link texture files
  for (tex <- 4 to 6) {
    val filename = s"${id}_fst_${tex}_0.png"
    val sourceDir = s"$input/$id/cleaned/"

    val linkFile = new java.io.File(outputDir, filename)
    if (!linkFile.exists()) {
      Files.createSymbolicLink(linkFile.toPath, new java.io.File(sourceDir, filename).toPath)
    }

  }

  //converted PODs
  for (pod <- 0 to 3) {
    val mesh: ColorNormalMesh3D =
      // Both gets throw, and so stop the run, if reading fails or the file has no color and
      // normals.
      MeshIO.read(new java.io.File(s"$outputDir/$id$pod.msh.gz")).get.colorNormalMesh3D.get

    val fixedMesh: ColorNormalMesh3D = fixMesh(mesh)

    // The normals are passed as None, so the PLY holds only shape and color.
    MeshIO.write(
      new OptionalColorNormalMesh3D(fixedMesh.shape, Some(fixedMesh.color), None),
      new java.io.File(s"$outputDir/$id$pod.ply")
    ).get
  }

  //compact the mesh and rebuild its texture on the compacted triangulation
  def fixMesh(mesh: TexturedMesh3D): TexturedMesh3D = {
    // The texture mapping follows the compacted triangulation as in fixMesh(ColorNormalMesh3D).
    val fixed = fixMesh(new ColorNormalMesh3D(mesh.shape, mesh.texture, mesh.shape.vertexNormals))
    val shape = fixed.shape
    val texFixed = fixed.color.asInstanceOf[TextureMappedProperty[RGBA]]

    TexturedMesh3D(shape, texFixed)
  }

  def fixMesh(mesh: ColorNormalMesh3D): ColorNormalMesh3D = {
    // The compaction maps ids both ways between the old and new mesh, and the steps below use both
    // directions.
    val fixer = mesh.shape.operations.compact

    val shape = fixer.transformedMesh

    val tex = mesh.color.asInstanceOf[TextureMappedProperty[RGBA]]

    val tm = tex.textureMapping.asInstanceOf[VertexPropertyPerTriangle[Point[_2D]]]

    // Each new triangle takes the corner indices of its old triangle, renamed to new point ids.
    // For example, an old corner index 7 becomes pointFwdMap(7).
    val triangleVertexIndex = shape.triangulation.triangles.indices.map(id => TriangleId(fixer.triangleBackMap(id))).map(tid => {
      val triangleId = tm.triangleVertexIndex(tid.id)
      triangleId.map{i => fixer.pointFwdMap(i)}
    })

    // texture coordinates stay as they are: the new mapping indexes the same texture
    val vertexData = shape.pointSet.pointIds.toIndexedSeq.map(pid => tm.vertexData(fixer.pointBackMap(pid.id)))

    val tm2 = new VertexPropertyPerTriangle(shape.triangulation, triangleVertexIndex, vertexData)

    val texFixed = TextureMappedProperty(shape.triangulation, tm2, tex.texture)

    new ColorNormalMesh3D(shape, texFixed, shape.vertexNormals)
  }
}
