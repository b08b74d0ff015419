/*
 * Writes the image as a space-separated text matrix for gnuplot, one line per y row, with None
 * cells written as -1.
 */
package faces.paper.figures.old
import java.io.File
import scalismo.faces.image.PixelImage

case class MatrixData(data: PixelImage[Option[Double]]) {
  def writeToFile(file: File) = {
    Util.printToFile(file) { p =>
      for (y <- 0 until data.domain.height) {
        for (x <- 0 until data.domain.width) {
          val v = data(x, y)
          if (v.isDefined)
            p.print(v.get)
          else
            p.print("-1")
          p.print(" ")
        }
        p.println()
      }
    }
  }
}
