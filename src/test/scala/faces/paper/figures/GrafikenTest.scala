package faces.paper.figures

import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

import breeze.linalg.DenseVector
import faces.apps.prt.Programs
import faces.paper.TinyFaceModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.sameersingh.scalaplot.Implicits._
import org.sameersingh.scalaplot.{MemXYSeries, XYData}
import scalismo.faces.io.{GravisArrayIO, MoMoIO, RenderParameterIO}
import scalismo.faces.parameters.RenderParameter

class GrafikenTest {
  private val dir = Files.createTempDirectory("figures").toFile
  private val model = TinyFaceModel.momo

  // Grafiken: "[x, y]" files as compute() writes them, read back and plotted as main does
  @Test def pairFilesArePlotted(): Unit = {
    val f = new File(dir, "xyDataLocalMean.txt")
    GravisArrayIO.write[(Double, Double)](Seq((0.0, 0.5), (2.5, 1.5), (6.0, 3.0)), f)(Grafiken.Tuple2IO).get
    val xy = GravisArrayIO.read[(Double, Double)](f)(Grafiken.Tuple2IO).get
    assertEquals((2.5, 1.5), xy(1))
    output(PNG(dir.getPath + "/", "plot"), xyChart(new XYData(new MemXYSeries(xy, "Local")), "", x = Axis(label = "sdev", range = Some(0, 5.0)), showLegend = true))
    assertEquals(800, ImageIO.read(new File(dir, "plot.png")).getWidth)
  }

  // ExpressionExample, VortragApril: the projection keeps only the requested leading coefficients
  @Test def cutoffTruncatesTheProjection(): Unit = {
    val mesh = model.instance(model.zeroCoefficients.copy(shape = DenseVector(1.0, -0.5), expression = DenseVector(1.5)))
    val inst = Grafiken.coeffCutoff(model)(mesh, 1, 0, 1)
    assertEquals((1, 0, 1), (inst.shape.length, inst.color.length, inst.expression.length))
    assertEquals(1.0, inst.shape.head, 0.05)
    assertEquals(1.5, inst.expression.head, 0.05)
  }

  // AgeDeformation: shape_age_1yr_loreal.json is read from the working folder, so the job runs in a forked JVM there
  @Test def ageingGrowsTheNose(): Unit = {
    val perYear = model.instance(model.zeroCoefficients.copy(shape = DenseVector(0.01, 0.0))).shape.pointSet.points.zip(model.mean.shape.pointSet.points)
    // per year: 0.01 of the first shape component
    Programs.write(new File(dir, "shape_age_1yr_loreal.json"), perYear.map { case (p, q) => s"[${p.x - q.x}, ${p.y - q.y}, ${p.z - q.z}]" }.mkString("[", ",", "]"))
    assertEquals(0, Programs.fork(dir, 5, "faces.paper.figures.GrafikenTest", TinyFaceModel.file.getPath))
    val aged = RenderParameterIO.read(new File(dir, "aged.rps")).get.momo
    assertEquals(0.4, aged.shape.head, 0.01)
  }

  // Performance: collections made after the call run on a pool of the given size
  @Test def parallelismIsSetGlobally(): Unit = {
    Performance.setParallelismGlobally(3)
    assertEquals(3, (1 to 4).par.tasksupport.parallelismLevel)
    Performance.setParallelismGlobally(Runtime.getRuntime.availableProcessors)
  }
}

object GrafikenTest {
  /** Forked: the ageing of AgeDeformation.main at 40 years, written to aged.rps in the working folder. */
  def main(args: Array[String]): Unit = {
    val model = MoMoIO.read(new File(args(0))).get
    val mean = model.neutralModel.mean.shape
    val face = AgeDeformation.ageParam(RenderParameter.defaultSquare, model, mean, AgeDeformation.loadAgeDeformation(mean.triangulation))(40)
    RenderParameterIO.write(face, new File("aged.rps")).get
  }
}
