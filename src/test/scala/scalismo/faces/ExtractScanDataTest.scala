package scalismo.faces

import java.awt.image.BufferedImage
import java.io.{File, FileOutputStream, PrintWriter}
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO

import org.junit.Assert._
import org.junit.Test
import scalismo.faces.io.MeshIO
import scalismo.faces.mesh.OptionalColorNormalMesh3D
import scalismo.mesh.SurfacePointProperty
import scalismo.faces.color.RGBA

// scalismo.faces.ExtractScanData: a textured scan loses its unused point, and the written PLY keeps each vertex's
// texture colour.
class ExtractScanDataTest {
  @Test def compactsTheScanAndKeepsItsTextureColours(): Unit = {
    val dir = Files.createTempDirectory("scan").toFile
    val tex = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB) // left half red, right half blue
    for (x <- 0 until 8; y <- 0 until 8) tex.setRGB(x, y, if (x < 4) 0xff0000 else 0x0000ff)
    ImageIO.write(tex, "png", new File(dir, "tex.png"))
    val w = new PrintWriter(new GZIPOutputStream(new FileOutputStream(new File(dir, "scan.msh.gz"))))
    w.println("points 10\n9 9 9") // point 0 is unused; points 1..9 form a 3 x 3 grid
    for (y <- 0 to 2; x <- 0 to 2) w.println(s"$x $y 0")
    w.println("triangles 8")
    // Two triangles per grid cell; indices start at 1, so no triangle references point 0.
    for (j <- 0 to 1; i <- 0 to 1; a = 1 + 3 * j + i) w.println(s"$a ${a + 1} ${a + 4}\n$a ${a + 4} ${a + 3}")
    w.println("texcoords 10\n0.5 0.5")
    // u is 0.01, 0.5 and 0.99 for x = 0, 1, 2: x = 0 samples the red half and x = 2 the blue half,
    // while x = 1 sits on the border, which is why the final check skips x = 1.
    for (y <- 0 to 2; x <- 0 to 2) w.println(s"${0.01 + 0.49 * x} ${0.01 + 0.49 * y}")
    w.println("texture tex.png")
    w.close()

    val fixed = ExtractScanData.fixMesh(MeshIO.read(new File(dir, "scan.msh.gz")).get.colorNormalMesh3D.get)
    // The colour is kept and the normals dropped (None) when writing the PLY.
    MeshIO.write(new OptionalColorNormalMesh3D(fixed.shape, Some(fixed.color), None), new File(dir, "scan.ply")).get

    val ply = MeshIO.read(new File(dir, "scan.ply")).get
    val points = ply.shape.position.pointData
    // The cast expects the PLY colours to come back as per-vertex data, indexed like the points.
    val colors = ply.color.get.asInstanceOf[SurfacePointProperty[RGBA]].pointData
    assertEquals(9, points.size)
    for (i <- points.indices if points(i).x != 1) assertEquals(if (points(i).x == 0) RGBA(1, 0, 0) else RGBA(0, 0, 1), colors(i))
  }
}
