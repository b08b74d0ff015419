/*
 * Runs MomoPRTErrorAnalysis on the tiny model with a hand-made analysis folder. For the test file
 * t, it checks each provider's error text and the images written.
 */
package faces.apps.prt.experiments.momo

import java.io.File

import faces.apps.prt.Programs
import faces.apps.prt.experiments.TinyMomo
import org.junit.Assert._
import org.junit.Test

class MomoPRTErrorAnalysisTest {

  @Test def writesErrorsAndImagesOfEveryProviderPerTestFile(): Unit = {
    val dir = Programs.tempDir()
    val data = new File(dir, "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/")
    TinyMomo.write(new File(data, "momo/model2012-bfm-l5-rms.h5"))
    Programs.environmentJpg(new File(data, "env01.jpg"))
    TinyMomo.analysisData(data)
    TinyMomo.run(dir, "faces.apps.prt.experiments.momo.MomoPRTErrorAnalysis")
    val out = new File(data, "momo-analysis/l5/error-analysis/t")
    // Each line reads "label: value" and is split into those two parts.
    def errors(p: String) = scala.io.Source.fromFile(new File(out, p + "__errors.txt")).getLines().map(_.split(": ")).toList
    // constant: the mean 0.4·I against 0.5·I, norm of 0.1·I = 0.5, ambient coefficient 0.1
    assertEquals(List("Avg. Norm", "Max. Norm", "Avg. Ambient Error", "Avg. Max. Ambient Error", "Max. Max. Ambient Error"), errors("constant").map(_(0)))
    assertArrayEquals(Array(0.5, 0.5, 0.1), errors("constant").take(3).map(_(1).toDouble).toArray, 1e-6)
    // the others hold the test transfer exactly
    for (p <- Seq("neighbor", "linear1", "linear2", "linear3")) assertTrue(errors(p).forall(_(1).toDouble == 0))
    // The expected image must exist, and so must the approximation and both error images for
    // constant and linear3.
    for (p <- Seq("_expected") ++ Seq("constant", "linear3").flatMap(p => Seq("approximated", "avg-sh-error", "max-sh-error").map(p + "_" + _)))
      assertTrue(p, new File(out, p + ".png").exists())
    val expected = scalismo.faces.io.PixelImageIO.read[scalismo.faces.color.RGBA](new File(out, "_expected.png")).get
    // The expected render must be lit at pixel (256, 256), not black.
    assertTrue(Programs.brightness(expected(256, 256)) > 0.05)
  }
}
