/*
 * Runs Experiment5 on the tiny l5 model and checks that it caches the mean face's transfer and
 * renders an opaque, lit centre pixel.
 */
package faces.apps.prt.experiments.pca

import java.io.File

import faces.apps.prt.Programs
import faces.apps.prt.experiments.TinyMomo
import org.junit.Assert._
import org.junit.Test

class Experiment5Test {

  @Test def shadesTheMeanFaceWithItsCachedTransfer(): Unit = {
    val dir = Programs.tempDir()
    TinyMomo.write(new File(dir, "C:/Users/someone/Data/momo/model2012-bfm-l5-rms.h5"))
    val frame = Programs.frame("faces.apps.prt.experiments.pca.Experiment5", dir)
    assertTrue(new File(dir, "E:/tmp/cache/meanL5.transfer").exists())
    val c = frame(frame.width / 2, frame.height / 2)
    assertEquals(1.0, c.a, 1e-6)
    assertTrue(Programs.brightness(c) > 0.05)
  }
}
