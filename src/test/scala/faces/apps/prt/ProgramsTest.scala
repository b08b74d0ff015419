/*
 * Runs each PRT demo program on small made-up inputs and checks the frame it renders. Every test
 * gets a fresh temporary directory and writes the files a program expects at the paths it
 * hard-codes, passed through `at`. Only then does it capture one frame with `frame` and check it
 * with `assertLit`, since the inputs must exist before the frame is taken. The caching test
 * instead runs the same program twice in one directory, so the second run finds what the first one
 * wrote.
 */
package faces.apps.prt

import java.io.File

import faces.apps.prt.Programs._
import org.junit.Assert._
import org.junit.Test
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage

/** Each program renders one frame of its inputs (a 200-wide square facing the camera) made at its coded paths. */
class ProgramsTest {

  /**
   * Program names are relative to this package, so "Demo1SymmetricBRDFs" runs
   * faces.apps.prt.Demo1SymmetricBRDFs.
   */
  private def run(program: String)(inputs: File => Unit): PixelImage[RGBA] = {
    val dir = tempDir()
    inputs(dir)
    frame("faces.apps.prt." + program, dir)
  }

  /**
   * With env = false only the PLY scene is written, because the point-light demo reads no
   * environment image.
   */
  private def scene(root: String, env: Boolean = true)(d: File): Unit = {
    ply(at(d, root + "test-scene-1.ply"), squarePoints, squareQuads, Some((200, 60, 40)))
    if (env) environmentJpg(at(d, root + "env01.jpg"))
  }

  private def face(root: String)(d: File): Unit = {
    squareMsh(at(d, root + "reference/mean2012_l5.msh.gz"))
    environmentJpg(at(d, root + "env01.jpg"))
  }

  @Test def demo1SymmetricBRDFs(): Unit = assertLit(run("Demo1SymmetricBRDFs")(scene("C:/Users/demo/Dropbox/Studium/Bachelorarbeit/Data/")), sky = true, red = true)

  @Test def demo1SymmetricBRDFsNewAPI(): Unit = assertLit(run("Demo1SymmetricBRDFsNewAPI")(scene("C:/Users/demo/Data/")), red = true)

  @Test def demo2ArbitraryBRDFs(): Unit = assertLit(run("Demo2ArbitraryBRDFs")(face("C:/Users/demo-user/Dropbox/Studium/Bachelorarbeit/Data/")), sky = true)

  @Test def demo2ArbitraryBRDFsNewAPI(): Unit = assertLit(run("Demo2ArbitraryBRDFsNewAPI")(face("C:/Users/demo/Data/")))

  @Test def demo3CachingStoresAndReusesItsCache(): Unit = {
    val dir = tempDir()
    face("C:/Users/demouser/Dropbox/Studium/Bachelorarbeit/Data/")(dir)
    val first = frame("faces.apps.prt.Demo3Caching", dir)
    assertLit(first, sky = true)
    // The first run must leave exactly three entries in its demo3 folder.
    assertEquals(3, new File(dir, "C:/Users/demouser/Dropbox/Studium/Bachelorarbeit/Data/demo3").list.length)
    // A second run in the same directory, with the first run's files still present, must give the
    // same centre pixel.
    assertEquals(first(320, 240), frame("faces.apps.prt.Demo3Caching", dir)(320, 240))
  }

  @Test def demo3CachingNewAPI(): Unit = assertLit(run("Demo3CachingNewAPI")(face("C:/Users/demo/Data/")))

  @Test def demo4SubsurfaceScattering(): Unit = assertLit(run("Demo4SubsurfaceScattering")(face("data/")))

  @Test def demo5PointLightsNewAPI(): Unit = assertLit(run("Demo5PointLightsNewAPI")(scene("C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/", env = false)), red = true)

  @Test def demoMoMoRenderer(): Unit =
    assertLit(run("DemoMoMoRenderer")(d => momoH5(at(d, "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/momo/model2012-bfm-l5-rms.h5"))))

  @Test def interactiveVerification(): Unit =
    assertLit(run("InteractiveVerification")(d => momoH5(at(d, "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/momo/model2012-bfm-l5-rms.h5"))))
}
