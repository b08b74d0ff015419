/*
 * Renders a MatrixData as a square gnuplot heatmap. plot writes the matrix to prefix.dat, then
 * writes a script prefix.gpl containing the palette followed by plotString, then runs gnuplot in
 * dir and returns its standard output. The script draws the .dat file as an image, writes an EPS,
 * converts it to PDF with epstopdf, and replots to a 512x512 PNG, all in dir. Cells that
 * MatrixData writes as -1 are treated as missing.
 */
package faces.paper.figures.old
import java.io.File

case class GnuplotHeatmap(matrix: MatrixData,
                          xrange: (Double, Double),
                          yrange: (Double, Double),
                          cbrange: (Double, Double),
                          dir: File,
                          filenamePrefix: String,
                          clabel: String) {

  /**
   * The ranges, colorbar label and file prefix are interpolated once, at construction. Each
   * '...'.'...' pair uses gnuplot's string concatenation, so prefix fig gives fig.eps, fig.dat and
   * fig.png.
   */
  val plotString =
    s"""
      |#set palette defined ( 0.0 "white", 0.001 "blue", 1 "green", 2 "red" )
      |#set palette rgbformulae 33,13,10
      |set datafile missing "-1"
      |
      |unset tics
      |set yrange [*:*] reverse
      |set cbrange [${cbrange._1}:${cbrange._2}]
      |set cblabel '$clabel'
      |set size square
      |set cbtics
      |set colorbox
      |unset border
      |
      |set xrange [${xrange._1}:${xrange._2}]
      |set yrange [${yrange._1}:${yrange._2}]
      |set size square
      |
      |set autoscale xfix
      |set autoscale yfix
      |#set margins 0,0,0,0
      |set lmargin 0
      |set rmargin 0
      |set tmargin 0
      |set bmargin 0
      |
      |set term postscript enhanced color eps size 4cm,4cm
      |
      |set out '$filenamePrefix'.'.eps'
      |plot '$filenamePrefix'.'.dat' matrix with image t ''
      |system('epstopdf '.'$filenamePrefix'.'.eps')
      |
      |set term png size 512,512
      |set out '$filenamePrefix'.'.png'
      |replot
    """.stripMargin

  /**
   * A gnuplot defined palette in which each row is a colorbar position followed by red, green and
   * blue in 0..1. The backslashes continue the single set palette command across lines.
   */
  val palette =
    """
      |# New default color palette after Doe (2009)
      |# see: http://www.colormaps.example/documents/ColorMaps/
      |# For the gnuplot implementation have a look at
      |# http://blog.example/posts/2012/gnuplot_better_colour_palettes/
      |set palette defined(\
      |0      1.0     1.0     1.0,\
      |0.0001 0.2314  0.2980  0.7529,\
      |0.03125 0.2667  0.3529  0.8000,\
      |0.0625  0.3020  0.4078  0.8431,\
      |0.09375 0.3412  0.4588  0.8824,\
      |0.125   0.3843  0.5098  0.9176,\
      |0.15625 0.4235  0.5569  0.9451,\
      |0.1875  0.4667  0.6039  0.9686,\
      |0.21875 0.5098  0.6471  0.9843,\
      |0.25    0.5529  0.6902  0.9961,\
      |0.28125 0.5961  0.7255  1.0000,\
      |0.3125  0.6392  0.7608  1.0000,\
      |0.34375 0.6824  0.7882  0.9922,\
      |0.375   0.7216  0.8157  0.9765,\
      |0.40625 0.7608  0.8353  0.9569,\
      |0.4375  0.8000  0.8510  0.9333,\
      |0.46875 0.8353  0.8588  0.9020,\
      |0.5     0.8667  0.8667  0.8667,\
      |0.53125 0.8980  0.8471  0.8196,\
      |0.5625  0.9255  0.8275  0.7725,\
      |0.59375 0.9451  0.8000  0.7255,\
      |0.625   0.9608  0.7686  0.6784,\
      |0.65625 0.9686  0.7333  0.6275,\
      |0.6875  0.9686  0.6941  0.5804,\
      |0.71875 0.9686  0.6510  0.5294,\
      |0.75    0.9569  0.6039  0.4824,\
      |0.78125 0.9451  0.5529  0.4353,\
      |0.8125  0.9255  0.4980  0.3882,\
      |0.84375 0.8980  0.4392  0.3451,\
      |0.875   0.8706  0.3765  0.3020,\
      |0.90625 0.8353  0.3137  0.2588,\
      |0.9375  0.7961  0.2431  0.2196,\
      |0.96875 0.7529  0.1569  0.1843,\
      |1       0.7059  0.0157  0.1490\
      |)
      |
    """.stripMargin

  /**
   * The palette lines go first so the palette is already set when plotString's plot command runs.
   */
  def writeToFile(dir: File) = {
    Util.printToFile(new File(dir, filenamePrefix + ".gpl")) { p =>
      palette.split("\n").foreach(p.println)
      plotString.split("\n").foreach(p.println)
    }
  }

  def plot(): String = {
    // The data file must exist before gnuplot runs, because the script reads it by a relative
    // name.
    matrix.writeToFile(new File(dir, filenamePrefix + ".dat"))
    writeToFile(dir)
    GnuplotHeatmap.runGnuplot(dir, filenamePrefix)
  }
}

object GnuplotHeatmap {
  def runGnuplot(directory: java.io.File, filenamePrefix: String): String = {
    import java.io.{ BufferedReader, InputStreamReader }
    var line: String = ""
    var output = ""
    val cmdLine = "gnuplot " + filenamePrefix + ".gpl"
    try {
      // Runs with an empty environment and with directory as the working directory, so the
      // relative script name and its output files resolve inside directory.
      val p: Process = Runtime.getRuntime.exec(cmdLine, Array[String](), directory)
      val input: BufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream))

      line = input.readLine
      while (line != null) {
        output += line + '\n'
        line = input.readLine
      }
      input.close()
      p.getErrorStream.close()
      p.getOutputStream.close()
    } catch {
      // Failures are only printed, and whatever output was read so far is still returned.
      case ex: Exception => ex.printStackTrace()
    }
    output
  }
}
