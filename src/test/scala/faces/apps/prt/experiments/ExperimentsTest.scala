/*
 * Runs each experiment program on small generated inputs and checks one rendered frame or, for
 * PlyExporter, the file it writes. Inputs are written below a fresh temporary directory at the
 * paths the programs hard-code, and programs that need no files get the default no-op input. The
 * checks look at colour tallies, single pixels or pairs of pixels rather than at whole images.
 */
package faces.apps.prt.experiments

import java.io.File
import java.nio.{ByteBuffer, file}

import faces.apps.prt.Programs._
import faces.apps.prt.mesh.PlyMesh
import org.junit.Assert._
import org.junit.Test
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage

/** Each experiment renders one frame of small inputs made at its coded paths. */
class ExperimentsTest {

  private def run(program: String)(inputs: File => Unit = _ => ()): PixelImage[RGBA] = {
    val dir = tempDir()
    inputs(dir)
    frame("faces.apps.prt.experiments." + program, dir)
  }

  /**
   * Every pixel, column by column; the counts and existence checks that use it do not depend on
   * the order.
   */
  private def pixels(f: PixelImage[RGBA]) = for (x <- 0 until f.width; y <- 0 until f.height) yield f(x, y)

  private val jdoe = "C:/Users/jdoe/Dropbox/Studium/Bachelorarbeit/Data/"

  /** sphere.ply, arrow.ply (radius 150) and plane.ply (400 wide, 200 below). */
  private def lobeScene(d: File): Unit = {
    // One radius-150 sphere mesh is written both as the sphere and as the arrow.
    val (points, faces) = sphere(150)
    for (n <- Seq("sphere.ply", "arrow.ply")) ply(at(d, jdoe + n), points, faces)
    // Doubling x and y and lowering z by 200 turns the square into a wider plane beneath the
    // sphere.
    ply(at(d, jdoe + "plane.ply"), squarePoints.map { case (x, y, z) => (2 * x, 2 * y, z - 200) }, squareQuads)
  }

  /** The lobe's rim is drawn in red or blue over the plane and the clear colour. */
  private def assertLobe(f: PixelImage[RGBA]): Unit = {
    // A pixel counts when it is visible and red or blue beats green by 0.2. For example, RGBA(0.8,
    // 0.3, 0.1, 1) passes since 0.8 > 0.5, and more than 50 such pixels are needed.
    assertTrue(pixels(f).count(c => c.a > 0.2 && math.max(c.r, c.b) > c.g + 0.2) > 50)
    // The corner must stay untouched by any drawing.
    assertEquals(RGBA.BlackTransparent, f(5, 5))
  }

  @Test def brdfTest(): Unit = assertLobe(run("BRDFTest")(lobeScene))

  @Test def convolutionRotationTest(): Unit = assertLobe(run("ConvolutionRotationTest")(lobeScene))

  @Test def brdfVisualizer(): Unit = {
    val p = pixels(run("BRDFVisualizer")())
    // Needs both a strongly red and a strongly blue pixel somewhere in the frame.
    assertTrue(p.exists(c => c.r > 0.5 && c.b < 0.2) && p.exists(c => c.b > 0.5 && c.r < 0.2))
  }

  @Test def environmentMapTestShowsTheRawFloatMap(): Unit = {
    val f = run("EnvironmentMapTest") { d =>
      // 64 texels of three 4-byte floats each, written in the buffer's default big-endian order.
      val b = ByteBuffer.allocate(64 * 12)
      for (i <- 0 until 64) b.putFloat(0.8f).putFloat(0.7f).putFloat(1.0f)
      file.Files.write(at(d, "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/environments/grace_probe.float").toPath, b.array)
    }
    // 0.8 and 0.7 scaled by 255 give 204 and just under 178.5, hence 178; blue 1.0 stays 1.0.
    assertEquals(RGBA(204 / 255.0, 178 / 255.0, 1.0, 1.0), f(320, 240))
  }

  @Test def prtArbitraryBRDF(): Unit = assertLit(run("PRTArbitraryBRDF") { d =>
    squareMsh(at(d, "C:/Users/exampleuser/Dropbox/Studium/Bachelorarbeit/Data/reference/mean2012_l5.msh.gz"))
    environmentJpg(at(d, "C:/Users/exampleuser/Dropbox/Studium/Bachelorarbeit/Data/env01.jpg"))
  }, sky = true)

  @Test def prtFaceRendering(): Unit = assertLit(run("PRTFaceRendering") { d =>
    val root = "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/"
    squareMsh(at(d, root + "reference/scans/00323_20080125_03764_neutral.msh.gz"))
    for (env <- Seq("env01.jpg", "env02.jpg", "environments/env3.jpg")) environmentJpg(at(d, root + env))
  }, sky = true)

  @Test def prtSubsurfaceScattering(): Unit = assertLit(run("PRTSubsurfaceScattering") { d =>
    ply(at(d, "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/sss-meanl5.ply"), squarePoints, squareQuads, Some((200, 60, 40)))
    environmentJpg(at(d, "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/env01.jpg"))
  })

  @Test def prtSubsurfaceScattering2(): Unit = assertLit(run("PRTSubsurfaceScattering2") { d =>
    squareMsh(at(d, "C:/Users/demo/Data/reference/scans/00006_20080430_04384_neutral.msh.gz"))
    environmentJpg(at(d, "C:/Users/demo/Data/env01.jpg"))
  }, sky = true)

  @Test def prtTest(): Unit = {
    val f = run("PRTTest") { d =>
      ply(at(d, jdoe + "test-scene-1.ply"), squarePoints, squareQuads, Some((200, 60, 40)))
      environmentJpg(at(d, jdoe + "env01.jpg"))
    }
    assertLit(f, sky = true, red = true)
  }

  @Test def shRotationTestRotatedAndReprojectedLightAgree(): Unit = {
    val f = run("SHRotationTest")(d => environmentJpg(at(d, "C:/Users/example/Data/env01.jpg")))
    // Each sample pixel is compared with the pixels 210 and 420 to its right. The first must be
    // opaque, and the two must differ by less than 0.03 summed over red, green and blue.
    for ((x, y) <- Seq((100, 110), (100, 20), (40, 100), (100, 230))) {
      val (a, b) = (f(x + 210, y), f(x + 420, y))
      assertTrue(s"($x, $y): $a $b", a.a == 1 && math.abs(a.r - b.r) + math.abs(a.g - b.g) + math.abs(a.b - b.b) < 0.03)
    }
  }

  @Test def shVisualizerShowsTheFirstBasisFunctionInRed(): Unit = {
    val (points, faces) = sphere(150)
    val f = run("SHVisualizer")(d => ply(at(d, "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/sphere-hires.ply"), points, faces))
    assertTrue(f(320, 240).r > 0.5 && f(320, 240).b < 0.1)
    // The background corner is expected white, unlike the transparent corner in the lobe tests.
    assertEquals(RGBA.White, f(5, 5))
  }

  /**
   * Only coverage is checked: more than 1000 pixels with any alpha.
   */
  @Test def sampleTest(): Unit = assertTrue(pixels(run("SampleTest")()).count(_.a > 0) > 1000)

  @Test def plyExporterWritesThePly(): Unit = {
    val dir = tempDir()
    squareMsh(at(dir, "C:/data/example/reference/mean2012_l4_bfm.msh.gz"))
    // PlyExporter runs in a forked JVM and must exit with code 0.
    assertEquals(0, fork(dir, 10, "faces.apps.prt.experiments.PlyExporter"))
    val mesh = PlyMesh.readPly(new File(dir, "C:/data/example/mean2012_l4_bfm.ply")).get
    // The exported PLY must keep the 25 points and 32 triangles of the square mesh written above.
    assertEquals((25, 32), (mesh.triangleMesh.position.pointData.size, mesh.triangulation.triangles.size))
  }
}
