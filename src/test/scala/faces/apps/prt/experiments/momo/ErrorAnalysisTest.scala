/*
 * Checks that ErrorAnalysis gathers one value per test folder for each measure into
 * results/<measure>.dat.
 */
package faces.apps.prt.experiments.momo

import java.io.File

import faces.apps.prt.Programs
import faces.apps.prt.experiments.TinyMomo
import org.junit.Assert._
import org.junit.Test

class ErrorAnalysisTest {

  @Test def collectsEachMeasureOverTheTestFoldersSkippingResults(): Unit = {
    val dir = Programs.tempDir()
    val results = "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/momo-analysis/l5/error-analysis/"
    // Creates the results path before the run, so a results folder sits beside the test folders a
    // and b.
    Programs.at(dir, results + "results/old.dat")
    for ((folder, v) <- Seq("a" -> 1, "b" -> 2); p <- Seq("constant", "neighbor", "linear1", "linear2", "linear3"))
      // Folder a's files hold -1.5 through -5.5 and folder b's hold -2.5 through -10.5, one value
      // per label.
      Programs.write(Programs.at(dir, s"$results$folder/${p}__errors.txt"), (1 to 5).map(i => s"Label $i: -${v * i}.5\n").mkString)
    TinyMomo.run(dir, "faces.apps.prt.experiments.momo.ErrorAnalysis")
    // Sorted because the folder order is not fixed. 1.5 and 2.5 come from the first label and 5.5
    // and 10.5 from the fifth, with signs dropped.
    def values(name: String) = scala.io.Source.fromFile(new File(dir, results + "results/" + name + ".dat")).getLines().map(_.toDouble).toList.sorted
    assertEquals(List(1.5, 2.5), values("constant_avgnorm"))
    assertEquals(List(5.5, 10.5), values("linear3_maxmaxerr"))
  }
}
