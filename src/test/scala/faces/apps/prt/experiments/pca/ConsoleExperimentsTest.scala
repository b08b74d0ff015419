/*
 * Runs each console experiment in a forked JVM after writing both the l5 and l7 tiny models, and
 * drops its "Obtaining data set" progress lines. `cached` counts the transfer entries the program
 * left in its cache folder for one sampling. The checks cover the printed sizes or vectors and the
 * number of cached faces.
 */
package faces.apps.prt.experiments.pca

import java.io.File

import faces.apps.prt.Programs
import faces.apps.prt.experiments.TinyMomo
import org.junit.Assert._
import org.junit.Test

/** Experiment1, 2, 2_1 and 3 in a new folder: they simulate and cache the transfers of their faces, then print the PCA. */
class ConsoleExperimentsTest {

  def run(program: String, root: String): (File, List[String]) = {
    val dir = Programs.tempDir()
    for (l <- Seq("l5", "l7")) TinyMomo.write(new File(dir, s"${root}momo/model2012-bfm-$l-rms.h5"))
    (dir, TinyMomo.run(dir, "faces.apps.prt.experiments.pca." + program).filterNot(_.startsWith("Obtaining data set")))
  }
  /**
   * The folder name is the sampling list written out, for example
   * List(CoefficientSampling(225,2.0)).
   */
  def cached(dir: File, sampling: String) = new File(dir, s"E:/tmp/cache/model2012-bfm-l5-rms.h5/order5-samples40/$sampling").list().length

  @Test def experiment1PrintsTheVariancesOfBothMeanFaces(): Unit = {
    val (dir, out) = run("Experiment1", "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/")
    // per model: the variance vector, then 25 "variance, index" lines
    assertEquals(52, out.length)
    // Output entries 0 and 26 open the two models' blocks, and entry 25 closes the first block
    // with index 24.
    assertTrue(out(0).startsWith("DenseVector(") && out(25).endsWith(", 24") && out(26).startsWith("DenseVector("))
    assertTrue(Seq("meanL5", "meanL7").forall(m => new File(dir, s"E:/tmp/cache/$m.transfer").exists()))
  }

  @Test def experiment2PoolsTheVerticesOf113Faces(): Unit = {
    val (dir, out) = run("Experiment2", "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/")
    // 2825 is 113 × 25 and 1600 below is 64 × 25, matching the cached face counts at 25 per face;
    // 625 is 25 × 25.
    assertEquals(List("2825", "625"), out.take(2))
    assertEquals(113, cached(dir, "List(CoefficientSampling(225,2.0))"))
  }

  @Test def experiment2_1FitsTheFirstVertexOver75Faces(): Unit = {
    val (dir, out) = run("Experiment2_1", "C:/Users/jdoe/Dropbox/Studium/Bachelorarbeit/Data/")
    assertEquals(75, cached(dir, "List(CoefficientSampling(225,2.0))"))
    // The first printed value lists the sample coefficients, starting at -2.0.
    assertTrue(out.head.startsWith("ArrayBuffer(DenseVector(-2.0), DenseVector(-1.94"))
  }

  @Test def experiment3PoolsTheVerticesOf64Faces(): Unit = {
    val (dir, out) = run("Experiment3", "C:/Users/jdoe/Dropbox/Studium/Bachelorarbeit/Data/")
    assertEquals(List("1600", "625"), out.take(2))
    assertEquals(64, cached(dir, "List(CoefficientSampling(15,2.0), CoefficientSampling(15,2.0))"))
  }
}
