// Stand-in for scalismo-faces scalismo.faces.io.GravisArrayIO: arrays as text files.
// Layout: one element per line in the element type's text form (GravisTypeIO.toString / parse); empty lines are skipped.
package scalismo.faces.io

import java.io.{File, PrintWriter}
import scala.io.Source
import scala.util.Try

object GravisArrayIO {
  trait GravisTypeIO[A] {
    def empty: A
    def parse(s: String): A
    def toString(a: A): String
  }

  object GravisTypeIO {
    implicit object IntIO extends GravisTypeIO[Int] {
      def empty: Int = 0
      def parse(s: String): Int = s.trim.toInt
      def toString(a: Int): String = a.toString
    }
    implicit object DoubleIO extends GravisTypeIO[Double] {
      def empty: Double = 0.0
      def parse(s: String): Double = s.trim.toDouble
      def toString(a: Double): String = a.toString
    }
  }

  def read[A](file: File)(implicit io: GravisTypeIO[A]): Try[IndexedSeq[A]] = Try {
    val src = Source.fromFile(file, "UTF-8")
    try src.getLines().filter(_.trim.nonEmpty).map(io.parse).toIndexedSeq finally src.close()
  }

  def write[A](data: Seq[A], file: File)(implicit io: GravisTypeIO[A]): Try[Unit] = Try {
    val w = new PrintWriter(file, "UTF-8")
    try data.foreach(a => w.println(io.toString(a))) finally w.close()
  }
}
