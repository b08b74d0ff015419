// Stand-in for scalismo-faces scalismo.faces.io.TLMSLandmarksIO: landmark text files (.tlms).
// Layout: one landmark per line, whitespace separated: `id x y visible` (2D) or `id x y z visible` (3D),
// visible = 1 or 0; ids contain no whitespace; empty lines are skipped.
package scalismo.faces.io

import java.io.{File, PrintWriter}
import scala.io.Source
import scala.util.Try
import scalismo.faces.landmarks.{TLMSLandmark2D, TLMSLandmark3D}
import scalismo.geometry.Point

object TLMSLandmarksIO {
  private def lines(file: File): IndexedSeq[Array[String]] = {
    val src = Source.fromFile(file, "UTF-8")
    try src.getLines().map(_.trim).filter(_.nonEmpty).map(_.split("\\s+")).toIndexedSeq finally src.close()
  }
  private def writeLines(file: File, lines: Seq[String]): Try[Unit] = Try {
    val w = new PrintWriter(file, "UTF-8")
    try lines.foreach(w.println) finally w.close()
  }
  private def flag(visible: Boolean): String = if (visible) "1" else "0"

  def read2D(file: File): Try[IndexedSeq[TLMSLandmark2D]] = Try(lines(file).map(t => TLMSLandmark2D(t(0), Point(t(1).toDouble, t(2).toDouble), t(3) != "0")))
  def write2D(landmarks: IndexedSeq[TLMSLandmark2D], file: File): Try[Unit] =
    writeLines(file, landmarks.map(l => s"${l.id} ${l.point.x} ${l.point.y} ${flag(l.visible)}"))
  def write3D(landmarks: IndexedSeq[TLMSLandmark3D], file: File): Try[Unit] =
    writeLines(file, landmarks.map(l => s"${l.id} ${l.point.x} ${l.point.y} ${l.point.z} ${flag(l.visible)}"))
}
