/*
 * Tests reading and writing PLY meshes. The ASCII case mixes in an unknown vertex property, a face
 * flag before the index list and an extra edge element. The binary case reads a big-endian file,
 * writes it with PlyMesh.write and reads the result back, comparing positions, triangle order and
 * colour.
 */
package faces.apps.prt.mesh

import java.io.File
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files

import faces.apps.prt.Programs
import org.junit.Assert._
import org.junit.Test
import scalismo.faces.color.RGBA
import scalismo.geometry.Point3D

class PlyMeshTest {

  private def triangles(m: scalismo.faces.io.msh.MSHMesh) = m.triangulation.triangles.map(t => Seq(t.ptId1.id, t.ptId2.id, t.ptId3.id))

  @Test def readsAsciiPolygonsColoursAndSkipsUnknownProperties(): Unit = {
    // Vertex 4 is "2 0 9 1 51 51 51": x 2, y 0, the skipped confidence 9, z 1, and colour 51/255 =
    // 0.2.
    val f = Programs.write(new File(Programs.tempDir(), "quads.ply"), "ply\nformat ascii 1.0\ncomment two quads\n" +
      "element vertex 5\nproperty float x\nproperty float y\nproperty float confidence\nproperty float z\n" +
      "property uchar red\nproperty uchar green\nproperty uchar blue\n" +
      "element face 2\nproperty uchar flags\nproperty list uchar int vertex_indices\nelement edge 1\nproperty int a\nproperty int b\nend_header\n" +
      "0 0 9 0 255 0 0\n1 0 9 0 0 255 0\n1 1 9 0 0 0 255\n0 1 9 0 255 255 255\n2 0 9 1 51 51 51\n" +
      "7 4 0 1 2 3\n7 3 1 4 2\n0 1\n")
    val mesh = MeshLoader.loadMesh(f).get
    assertEquals(Point3D(2, 0, 1), mesh.triangleMesh.position.pointData(4))
    // The quad 0 1 2 3 splits into (0, 1, 2) and (0, 2, 3), and the triangle 1 4 2 is kept as is.
    assertEquals(Seq(Seq(0, 1, 2), Seq(0, 2, 3), Seq(1, 4, 2)), triangles(mesh))
    assertEquals(RGBA(0.2, 0.2, 0.2, 1.0), mesh.color(4))
  }

  @Test def writesBinaryThatReadsBackAndReadsBigEndian(): Unit = {
    val dir = Programs.tempDir()
    val header = "ply\nformat binary_big_endian 1.0\nelement vertex 3\nproperty double x\nproperty double y\nproperty double z\n" +
      "property float red\nproperty float green\nproperty float blue\nproperty float alpha\n" +
      "element face 1\nproperty list uchar uint vertex_index\nend_header\n"
    // Each vertex takes 3 doubles and 4 floats, 24 + 16 = 40 bytes. The face takes a count byte
    // and three 4-byte indices, 13 bytes.
    val b = ByteBuffer.allocate(3 * 40 + 13).order(ByteOrder.BIG_ENDIAN)
    // Vertex i sits at (i, 2i, -i) with colour (0.2, 0.4, 0.6, 1).
    for (i <- 0 until 3) b.putDouble(i).putDouble(2 * i).putDouble(-i).putFloat(0.2f).putFloat(0.4f).putFloat(0.6f).putFloat(1)
    b.put(3.toByte).putInt(2).putInt(1).putInt(0)
    val big = new File(dir, "big.ply")
    Files.write(big.toPath, header.getBytes("US-ASCII") ++ b.array)
    val mesh = PlyMesh.readPly(big).get
    PlyMesh.write(mesh, new File(dir, "out/little.ply")).get
    val back = PlyMesh.readPly(new File(dir, "out/little.ply")).get
    assertEquals(Seq(Point3D(0, 0, 0), Point3D(1, 2, -1), Point3D(2, 4, -2)), back.triangleMesh.position.pointData)
    // The face's index order 2, 1, 0 must survive the round trip.
    assertEquals(Seq(Seq(2, 1, 0)), triangles(back))
    // Green may be off by one 8-bit step.
    assertEquals(0.4, back.color(2).g, 1.0 / 255)
    // loadMesh on mesh.obj, which is never written here, must return a Failure rather than throw.
    assertTrue(MeshLoader.loadMesh(new File(dir, "mesh.obj")).isFailure)
  }
}
