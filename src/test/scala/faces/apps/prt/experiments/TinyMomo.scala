package faces.apps.prt.experiments

import java.io.File

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.apps.prt.Programs.{at, momoH5}
import faces.apps.prt.experiments.momo.{MomoTransferData, MomoTransferIO}

/** Test helpers for the momo and pca programs. */
object TinyMomo {
  /** The square's model of `Programs` with 6 shape components (sdev 20 mm) and 2 colour components around grey 0.6:
   * the programs set up to 6 shape coefficients. */
  def write(f: File): File = { f.getParentFile.mkdirs(); momoH5(f, 6, 2, 0.6, 20.0) }

  /** Transfer files (MomoTransferIO) at coefficients 0 below `data`: every vertex `value`·I (25×25). */
  def transfer(data: File, path: String, value: Double): Unit = {
    val t = IndexedSeq.fill(25)(DenseMatrix.eye[Double](25) * value)
    MomoTransferIO.store(at(data, "momo-analysis/l5/" + path), MomoTransferData(t, t, DenseVector.zeros(6), DenseVector.zeros(2)))
  }

  /** `momo-analysis/l5/` as the momo programs read it: mean 0.4·I; test, sample and all grid corners 0.5·I. */
  def analysisData(data: File): Unit = {
    transfer(data, "mean.transfer", 0.4)
    for (p <- Seq("test/t.transfer", "samples/s.transfer")) transfer(data, p, 0.5)
    for ((grid, n) <- Seq("grid1" -> 32, "grid2" -> 32, "grid3" -> 64); i <- 0 until n) transfer(data, s"$grid/$i.transfer", 0.5)
    new File(data, "momo-analysis/l5/error-analysis").mkdirs()
  }

  /** Runs `program` in `dir` in a new JVM; asserts exit code 0 and returns its standard output lines. */
  def run(dir: File, program: String): List[String] = {
    val out = new File(dir, "stdout.txt")
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), program).directory(dir)
      .redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    assert(p.waitFor() == 0, s"$program failed")
    scala.io.Source.fromFile(out).getLines().toList
  }
}
