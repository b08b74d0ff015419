/*
 * Reads a five-line error summary for each interpolation variant (constant, neighbor, linear1 to
 * linear3) from every experiment subfolder. It then writes each of the five error measures to its
 * own one-value-per-line .dat file under a results subfolder. Everything runs in the App body in
 * declaration order, so the folder vals must be initialized before readFiles is first applied.
 * getMax and getAvg merge Error records field by field.
 */
package faces.apps.prt.experiments.momo

import java.io.{File, _}

import scala.collection.immutable

import scalismo.faces.utils.ResourceManagement.using

object ErrorAnalysis extends App {

  implicit class FileExt(val file: File) {
    def folders: immutable.IndexedSeq[File] = {
      file.listFiles(new FilenameFilter {
        // Skipping names containing "results" keeps the output folder from being read as an
        // experiment.
        override def accept(dir: File, name: String) = new File(dir, name).isDirectory && !name.contains("results")
      }).toIndexedSeq
    }
  }

  val rootFolder = "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/"
  val dataFolder = rootFolder + "momo-analysis/l5/"
  val resultFolder = dataFolder + "error-analysis/"

  // reads the error file with the given name from every experiment folder
  val readFiles: String => immutable.IndexedSeq[Error] = c => {
    new File(resultFolder).folders.map {
      case folder => readErrorFile(new File(folder, c))
    }
  }

  val dataConstant: immutable.IndexedSeq[Error] = readFiles("constant__errors.txt")

  val dataNeighbor: immutable.IndexedSeq[Error] = readFiles("neighbor__errors.txt")

  val dataLinear1: immutable.IndexedSeq[Error] = readFiles("linear1__errors.txt")

  val dataLinear2: immutable.IndexedSeq[Error] = readFiles("linear2__errors.txt")

  val dataLinear3: immutable.IndexedSeq[Error] = readFiles("linear3__errors.txt")

  storeErrorValues(dataConstant, "constant")
  storeErrorValues(dataNeighbor, "neighbor")
  storeErrorValues(dataLinear1, "linear1")
  storeErrorValues(dataLinear2, "linear2")
  storeErrorValues(dataLinear3, "linear3")

  def storeErrorValues(errors: IndexedSeq[Error], name: String): Unit = {
    // For example, name "linear1" and t "avgnorm" give results/linear1_avgnorm.dat.
    val file: (String) => File = t => new File(resultFolder + "results/" + name + "_" + t + ".dat")

    storeValue(errors.map(e => e.avgNorm), file("avgnorm"))
    storeValue(errors.map(e => e.maxNorm), file("maxnorm"))
    storeValue(errors.map(e => e.avgAmbientError), file("avgamberr"))
    storeValue(errors.map(e => e.avgMaxAmbientError), file("avgmaxerr"))
    storeValue(errors.map(e => e.maxMaxAmbientError), file("maxmaxerr"))
  }

  def storeValue(values: IndexedSeq[Double], file: File): Unit = {
    // PrintWriter cannot create missing directories, so the results folder is created first.
    if (!file.getParentFile.exists()) file.getParentFile.mkdirs()
    using(new PrintWriter(file)) {
      case writer =>
        values.foreach(value => writer.println(value))
    }
  }

  case class Error(avgNorm: Double,
                   maxNorm: Double,
                   avgAmbientError: Double,
                   avgMaxAmbientError: Double,
                   maxMaxAmbientError: Double)

  def getMax(errors: IndexedSeq[Error]): Error = {
    // The zero seed is harmless because readErrorFile stores absolute values. An empty sequence
    // yields all zeros.
    errors.fold(Error(0, 0, 0, 0, 0))({
      case (a, b) => Error(a.avgNorm.max(b.avgNorm),
        a.maxNorm.max(b.maxNorm),
        a.avgAmbientError.max(b.avgAmbientError),
        a.avgMaxAmbientError.max(b.avgMaxAmbientError),
        a.maxMaxAmbientError.max(b.maxMaxAmbientError)
      )
    })
  }

  def getAvg(errors: IndexedSeq[Error]): Error = {
    val sum = errors.fold(Error(0, 0, 0, 0, 0))({
      case (a, b) => Error(a.avgNorm + b.avgNorm,
        a.maxNorm + b.maxNorm,
        a.avgAmbientError + b.avgAmbientError,
        a.avgMaxAmbientError + b.avgMaxAmbientError,
        a.maxMaxAmbientError + b.maxMaxAmbientError
      )
    })
    // With an empty sequence each field becomes 0/0, which is NaN. For avgNorm values 1 and 3, the
    // result is 4/2 = 2.
    Error(
      sum.avgNorm / errors.size,
      sum.maxNorm / errors.size,
      sum.avgAmbientError / errors.size,
      sum.avgMaxAmbientError / errors.size,
      sum.maxMaxAmbientError / errors.size
    )
  }

  def readErrorFile(file: File): Error = {
    using(new BufferedReader(new FileReader(file))) {
      case r =>
        // absolute value of the number after the last colon of a line
        def getData(s: String): Double = {
          // For "avg: -0.25" this gives 0.25. A line without a colon is parsed whole.
          s.split(":").last
            .trim.toDouble.abs
        }

        // Arguments are evaluated left to right, so the file's first line becomes avgNorm, and so
        // on. A file with fewer than five lines makes readLine return null and getData fail.
        Error(
          getData(r.readLine()),
          getData(r.readLine()),
          getData(r.readLine()),
          getData(r.readLine()),
          getData(r.readLine())
        )
    }
  }
}
