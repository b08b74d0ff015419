package faces.wrinkles

import java.awt.image.BufferedImage
import java.io.{File, PrintWriter}
import java.nio.file.Files
import javax.imageio.ImageIO

import org.junit.Assert._
import org.junit.Test
import scalismo.faces.image.PixelImage
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.mesh.TextureMappedProperty
import scalismo.geometry.{Point, Point3D}

// faces.wrinkles.WrinkleTest: a wrinkle drawn into texture space becomes a wrinkle on the mesh, and the mesh points
// along it move inwards by the wrinkle's depth; points a wrinkle's width or more away stay put.
class WrinkleRenderingTest {
  @Test def wrinkleMapDisplacesTheMeshAlongTheWrinkle(): Unit = {
    val dir = Files.createTempDirectory("wrinkle").toFile
    ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "tex.png"))
    val w = new PrintWriter(new File(dir, "mesh.msh")) // 5 x 5 grid in the plane z = 0, spacing 1, facing +z
    w.println("points 25")
    for (j <- 0 to 4; i <- 0 to 4) w.println(s"${i - 2} ${2 - j} 0")
    w.println("triangles 32")
    for (j <- 0 to 3; i <- 0 to 3; a = 5 * j + i) w.println(s"$a ${a + 5} ${a + 1}\n${a + 1} ${a + 5} ${a + 6}")
    w.println("texcoords 25")
    for (j <- 0 to 4; i <- 0 to 4) w.println(s"${i / 4.0} ${j / 4.0}")
    w.println("texture tex.png")
    w.close()

    val mshMesh = MSHMeshIO.read(new File(dir, "mesh.msh")).get
    val mesh = mshMesh.triangleMesh
    val texture = mshMesh.getSingleTextureColor.get
    // texel row 10 lies just below the mesh's row y = 0
    val wrinkleMap = TextureMappedProperty(mesh.triangulation, texture.textureMapping, PixelImage(20, 20, (_: Int, y: Int) => if (y == 10) 0.5 else 0.0))
    val correspondence = TextureMappedProperty.fromSurfaceProperty(Correspondence.correspondenceProperty(mesh), texture.textureMapping,
      texture.texture.domain, default = Correspondence(Point3D.origin))
    val wrinkles = Wrinkle.fromTextureMappedProperty(wrinkleMap, correspondence, 1, 1)
    assertEquals(1, wrinkles.size)

    val wrinkled = ParametricWrinkleMeshRenderer.addWrinklesToMesh(wrinkles, mesh, mesh, LinearWrinkleProfile())
    for ((p, q) <- mesh.position.pointData.zip(wrinkled.position.pointData))
      assertEquals(Point(p.x, p.y, if (p.y == 0) -1.0 else 0.0), q)
    // the partial variant reaches 3 units, twice the width of 1; a 2 x 2 profile image gives half the depth
    for (q <- ParametricWrinkleMeshRenderer.addWrinklesToMeshPartial(wrinkles, mesh, mesh, LinearWrinkleProfile()).position.pointData)
      assertEquals(if (q.y == 0) -1.0 else 0.0, q.z, 1e-9)
    for (q <- ParametricWrinkleMeshRenderer.addWrinklesToMesh(wrinkles, mesh, mesh, ImageBasedWrinkleProfile(PixelImage(2, 2, (_: Int, _: Int) => 1.0), 1, 1)).position.pointData)
      assertEquals(if (q.y == 0) -0.5 else 0.0, q.z, 1e-9)
  }
}
