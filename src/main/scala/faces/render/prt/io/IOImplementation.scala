package faces.render.prt.io

import java.io._

import scala.util.Try

/** provides serialization methods */
trait IOImplementation[A] {

  /** reads data from the given file */
  def read(file : File) : Try[A] = Try(file >> (stream => read(stream)))

  /** writes data to the given file */
  def write(file : File, data : A) : Try[Unit] = Try(file << (write(_, data)))

  /** reads data from the given stream */
  def read(stream : DataInputStream) : A

  /** writes data to the given stream */
  def write(stream : DataOutputStream, data : A) : Unit

}
