/*
 * Checks that MomoPRTBulkSimulator, run on the tiny six-component model, writes one transfer file
 * per corner into its grid3 folder and that the corners differ.
 */
package faces.apps.prt.experiments.momo

import java.io.File

import breeze.linalg.max
import breeze.numerics.abs
import faces.apps.prt.Programs
import faces.apps.prt.experiments.TinyMomo
import org.junit.Assert._
import org.junit.Test

class MomoPRTBulkSimulatorTest {

  @Test def writesTheTransferOfEveryCornerOfTheSixDimensionalGrid(): Unit = {
    val dir = Programs.tempDir()
    val data = "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/"
    TinyMomo.write(Programs.at(dir, data + "momo/model2012-bfm-l5-rms.h5"))
    TinyMomo.run(dir, "faces.apps.prt.experiments.momo.MomoPRTBulkSimulator")
    val grid = new File(dir, data + "momo-analysis/l5/grid3")
    // Six components with two values each give 2^6 = 64 files.
    assertEquals(64, grid.list().length)
    // corner 5 = bits 0 and 2 set, bit 0 written last
    val (low, high) = (MomoTransferIO.load(new File(grid, "0_000000.transfer")), MomoTransferIO.load(new File(grid, "5_000101.transfer")))
    // One transfer entry per vertex, each 25 × 25.
    assertEquals(25, high.occlusion.length)
    assertEquals((25, 25), (high.occlusion(0).rows, high.occlusion(0).cols))
    // lifting vertices 0 and 2 (components 0 and 2) changes their shadowing
    assertTrue(max(abs(high.occlusion(2) - low.occlusion(2))) > 1e-3)
  }
}
