package faces.apps.prt.experiments

import java.io.File

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.apps.prt.Programs.{at, squarePoints, squareQuads}
import faces.apps.prt.experiments.momo.{MomoTransferData, MomoTransferIO}
import io.jhdf.HdfFile

/** Test helpers for the momo and pca programs. */
object TinyMomo {
  /**
   * Morphable model of the 4×4-quad square of `Programs` (stand-in HDF5 layout) with 6 shape components, shape
   * component k lifting the vertices i with i % 6 == k in z (sdev 20 mm), and 2 colour components (i % 2) around grey
   * 0.6. The programs set up to 6 shape coefficients.
   */
  def write(f: File): File = {
    f.getParentFile.mkdirs()
    val h5 = HdfFile.write(f.toPath)
    val reference = h5.putGroup("reference")
    reference.putDataset("points", squarePoints.map { case (x, y, z) => Array(x, y, z) }.toArray)
    reference.putDataset("triangles", squareQuads.flatMap(q => Seq(Array(q(0), q(1), q(2)), Array(q(0), q(2), q(3)))).toArray)
    for ((part, mean, k, sdev) <- Seq(("shape", squarePoints.flatMap(p => Seq(p._1, p._2, p._3)), 6, 20.0), ("color", Seq.fill(75)(0.6), 2, 0.1))) {
      val g = h5.putGroup(part)
      g.putDataset("mean", mean.toArray)
      val member = (i: Int, c: Int) => (i / 3) % k == c && (part == "color" || i % 3 == 2)
      g.putDataset("basis", Array.tabulate(75, k)((i, c) => if (member(i, c)) 1 / math.sqrt((0 until 75).count(member(_, c))) else 0.0))
      g.putDataset("stddev", Array.fill(k)(sdev))
    }
    h5.close()
    f
  }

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
