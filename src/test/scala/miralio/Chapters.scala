package miralio

import java.io.File
import faces.apps.prt.Programs

import scala.io.Source

import faces.render.prt.rgbSHVectorToScalismoLight
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.io.PixelImageIO

/** Test helper: runs a chapter in a forked JVM inside the folder of its inputs (the chapters read relative paths). */
object Chapters {

  /**
   * Forked entry: runs chapter `args(0)` as its main does (windows open), then renders one 480×360 frame of its panel
   * to `frame.png` and prints the chapter's results the tests check, then stops (windows and pools would keep it).
   */
  def main(args: Array[String]): Unit = {
    def frame(panel: ch.dorralia.cs.gravis.tutorial.figure.InteractiveRenderPanel) =
      PixelImageIO.write(panel.render(480, 360), new File("frame.png")).get
    try args(0) match {
      case "C1" => C1_Rendering.main(args); frame(C1_Rendering.renderPanel)
      case "C2" => import C2_BuildingTheModel.{main => _, _}
        C2_BuildingTheModel.main(args); frame(renderPanel)
        for ((r, name) <- results.zip(Seq("no shadows", "mean transfer", "model"))) println(s"$name: ${r.mkString(" ")}")
      case "C3" => C3_Delighting.main(args); frame(C3_Delighting.panel)
      case "C4" => import C4_IlluminationEstimation.{main => _, _}
        C4_IlluminationEstimation.main(args); frame(panel)
        val truth = rgbSHVectorToScalismoLight(trueIllumination).coefficients
        def error(l: IndexedSeq[scalismo.geometry.Vector[scalismo.geometry._3D]]) =
          math.sqrt(l.zip(truth).map { case (a, b) => (a - b).norm2 }.sum / truth.map(_.norm2).sum)
        println(s"errors: ${error(estimatedIlluminationWithShadows)} ${error(estimatedIlluminationWithoutShadows)}")
      case "C5" => C5_Fitting.main(args)
    } catch { case t: Throwable => t.printStackTrace(); System.exit(1) }
    System.exit(0)
  }

  /** Runs chapter `c` in `dir`: its printed output; its frame is `frame(dir)`. */
  def run(c: String, dir: File): String = {
    val exit = Programs.fork(dir, 20, "miralio.Chapters", c)
    val text = Source.fromFile(new File(dir, "program.log")).mkString
    assert(exit == 0, s"$c failed:\n$text")
    text
  }

  def frame(dir: File): PixelImage[RGBA] = PixelImageIO.read[RGBA](new File(dir, "frame.png")).get

  /** The numbers printed after `label`. */
  def numbers(text: String, label: String): Seq[Double] =
    text.linesIterator.find(_.startsWith(label)).get.drop(label.length).trim.split(" ").map(_.toDouble)
}
