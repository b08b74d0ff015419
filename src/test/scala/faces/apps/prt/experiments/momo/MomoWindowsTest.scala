/*
 * Renders one frame of each momo window program on the tiny model and checks its centre pixel. It
 * also forks NewFace to check the tangent frames after a new face is made. `centre` writes the
 * model and env01.jpg under the program's hard-coded root, adding the analysis data when asked,
 * then takes the frame and asserts an opaque centre.
 */
package faces.apps.prt.experiments.momo

import java.awt.event.KeyEvent
import java.io.File

import faces.apps.prt.Programs
import faces.apps.prt.experiments.TinyMomo
import faces.render.prt.utils.TangentSpace
import org.junit.Assert._
import org.junit.Test

/** One frame of each momo window program: the square (mean face) in the middle, shaded. */
class MomoWindowsTest {

  /**
   * Returns the centre pixel's brightness, so each caller can choose between a lit check and an
   * exact value.
   */
  def centre(program: String, root: String, model: String, analysis: Boolean = false): Double = {
    val dir = Programs.tempDir()
    val data = new File(dir, root)
    TinyMomo.write(new File(data, "momo/" + model))
    Programs.environmentJpg(new File(data, "env01.jpg"))
    if (analysis) TinyMomo.analysisData(data)
    val frame = Programs.frame("faces.apps.prt.experiments.momo." + program, dir)
    val c = frame(frame.width / 2, frame.height / 2)
    assertEquals(1.0, c.a, 1e-6)
    Programs.brightness(c)
  }

  @Test def dataTestShadesTheMeanWithTheConstantProvider(): Unit =
    assertTrue(centre("MomoPRTDataTest", "C:/Users/jdoe/Dropbox/Studium/Bachelorarbeit/Data/", "model2012-bfm-l5-rms.h5", analysis = true) > 0.05)

  @Test def dataTestTMpShadesTheMeanWithItsExactTransfer(): Unit =
    // This program reads the l7 model path, not the l5 one.
    assertTrue(centre("MomoPRTDataTestTMp", "C:/Users/jdoe/Data/", "model2012-bfm-l7-rms.h5") > 0.05)

  @Test def dataTestTMpNewFaceGetsItsOwnTangentFrames(): Unit = {
    val dir = Programs.tempDir()
    TinyMomo.write(new File(dir, "C:/Users/jdoe/Data/momo/model2012-bfm-l7-rms.h5"))
    Programs.environmentJpg(new File(dir, "C:/Users/jdoe/Data/env01.jpg"))
    assertEquals(0, Programs.fork(dir, 10, "faces.apps.prt.experiments.momo.NewFace"))
  }

  @Test def momoTestDrawsTheVertexColours(): Unit =
    // 0.6 is the grey colour mean that TinyMomo.write gives the model, so the centre shows the
    // plain vertex colour.
    assertEquals(0.6, centre("MomoTest", "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/", "model2012-bfm-l7-rms.h5"), 0.01)
}

/** Forked: MomoPRTDataTestTMp after Enter (a new face) and R; exits 0 if it renders with the new face's tangent frames. */
object NewFace {
  def main(args: Array[String]): Unit = {
    val p = MomoPRTDataTestTMp
    Programs.runBody(p)
    // Enter is sent before R, both straight to keyPressed with p as the event source.
    for (k <- Seq(KeyEvent.VK_ENTER, KeyEvent.VK_R)) p.keyPressed(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, k, '?'))
    // Exits 0 only if the tangent frames equal those built fresh from the current mesh shape; the
    // test reads this as the exit code.
    System.exit(if (p.tangents.pointData == TangentSpace.arbitrary(p.mesh.shape).pointData) 0 else 1)
  }
}
