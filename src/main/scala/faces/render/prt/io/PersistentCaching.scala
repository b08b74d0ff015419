/*
 * Caches an expensive value in a file through an IOImplementation. The generator, taken by name,
 * runs only when no usable file exists, and its result is written back to the path. Store failures
 * never stop the value from being returned; they only reach the onStoreException callback.
 */
package faces.render.prt.io

import java.nio.file.{Files, Path, Paths}

import scala.util.{Failure, Success, Try}

object PersistentCaching {
  def generateAndStore[A](filePath: String)(generator: => A)(implicit io: IOImplementation[A]): A = {
    generateAndStore(Paths.get(filePath))(generator)
  }

  def generateAndStore[A](filePath: Path)
                         (generator: => A,
                          onStoreException: Throwable => Unit = _ => ())
                         (implicit io: IOImplementation[A]): A = {
    val data = generator

    Try { io.write(filePath.toFile, data) }.flatten match {
      case Failure(exception) => onStoreException(exception)
      case Success(_) =>
    }

    data
  }

  def loadOrGenerateAndStore[A](filePath: String)(generator: => A)(implicit io: IOImplementation[A]): A = {
    loadOrGenerateAndStore(Paths.get(filePath))(generator)
  }

  def loadOrGenerateAndStore[A](filePath: Path)
                               (generator: => A,
                                onLoad: => Unit = none(),
                                onLoadException: Throwable => Unit = none,
                                onStoreException: Throwable => Unit = none)
                               (implicit io: IOImplementation[A]): A = {
    require(!Files.isDirectory(filePath), "The file path must not reference a directory.")

    // An existing file that fails to read is reported to onLoadException, then regenerated and
    // overwritten. onLoad runs before the read is attempted.
    if (Files.exists(filePath)) {
      onLoad

      io.read(filePath.toFile) match {
        case Failure(exception) =>
          onLoadException(exception)
          generateAndStore(filePath)(generator, onStoreException)

        case Success(data) => data
      }
    } else {
      generateAndStore(filePath)(generator, onStoreException)
    }
  }

  /**
   * These are no-op defaults; the one-argument overload serves as the Throwable => Unit callbacks.
   */
  private def none(): Unit = {}
  private def none(throwable: Throwable): Unit = {}
}
