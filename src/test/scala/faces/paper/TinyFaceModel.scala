package faces.paper

import java.io.File

import faces.apps.prt.Programs
import io.jhdf.HdfFile
import scalismo.faces.io.MoMoIO
import scalismo.faces.momo.MoMo

/**
 * Test helper: writes a tiny morphable model in the MoMoIO stand-in layout. The reference is a 160 mm square grid
 * (5 mm spacing) on a sphere cap facing +z, with a 40 mm high pyramid "nose" in the middle that casts shadows.
 * Shape: nose height and overall scale; colour: brightness and a red/blue tint; expression: a "mouth" moving forward.
 */
object TinyFaceModel {
  val n = 33
  private def xy(i: Int) = (-80.0 + 5 * (i % n), 80.0 - 5 * (i / n))
  private def bump(x: Double, y: Double) = 40 * math.max(0.0, 1 - math.max(math.abs(x) / 20, math.abs(y) / 35))
  private def z(x: Double, y: Double) = math.sqrt(120 * 120 - x * x - y * y) - 40 + bump(x, y)
  def vertex(x: Int, y: Int): Int = (80 - y) / 5 * n + (x + 80) / 5
  val landmarks = Seq("right.eye.corner_outer" -> vertex(-40, 30), "left.eye.corner_outer" -> vertex(40, 30),
    "right.lips.corner" -> vertex(-25, -50), "left.lips.corner" -> vertex(25, -50), "center.nose.tip" -> vertex(0, 0))

  /** The model written once for all tests, and read. */
  lazy val file: File = write(new File(Programs.tempDir(), "model.h5"))
  lazy val momo: MoMo = MoMoIO.read(file).get

  def write(file: File): File = {
    val pts = (0 until n * n).map(xy)
    val tris = for (r <- 0 until n - 1; c <- 0 until n - 1; a = r * n + c;
                    t <- Seq(Array(a, a + n, a + 1), Array(a + 1, a + n, a + n + 1))) yield t
    def basis(cols: ((Double, Double)) => Seq[(Double, Double, Double)]): Array[Array[Double]] =
      pts.flatMap { p => cols(p).map(_._1) +: cols(p).map(_._2) +: Seq(cols(p).map(_._3)) }.map(_.toArray).toArray
    val h5 = HdfFile.write(file.toPath)
    try {
      val ref = h5.putGroup("reference")
      ref.putDataset("points", pts.map { case (x, y) => Array(x, y, z(x, y)) }.toArray)
      ref.putDataset("triangles", tris.toArray)
      def part(name: String, mean: Array[Double], b: Array[Array[Double]]) = {
        val g = h5.putGroup(name)
        g.putDataset("mean", mean)
        g.putDataset("basis", b)
        g.putDataset("stddev", Array.fill(b.head.length)(1.0))
      }
      part("shape", pts.flatMap { case (x, y) => Seq(x, y, z(x, y)) }.toArray,
        basis { case (x, y) => Seq((0.0, 0.0, bump(x, y) / 4), (0.05 * x, 0.05 * y, 0.0)) })
      part("color", pts.flatMap(_ => Seq(0.7, 0.55, 0.45)).toArray,
        basis { case (x, _) => Seq((0.1, 0.1, 0.1), (0.05 * x / 80, 0.0, -0.05 * x / 80)) })
      part("expression", Array.fill(3 * pts.length)(0.0), basis { case (_, y) => Seq((0.0, 0.0, if (y < -30) 5.0 else 0.0)) })
      val lm = h5.putGroup("landmarks")
      lm.putDataset("pointIds", landmarks.map(_._2).toArray)
      lm.putDataset("names", landmarks.map(_._1).mkString("\n").getBytes("UTF-8"))
    } finally h5.close()
    file
  }
}
