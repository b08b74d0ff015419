/*
 * Supplies implicit IOImplementation codecs for each supported type, plus the glue that uses them.
 * read and write open a 16 KB buffered data stream on a file and hand it to the codec chosen by
 * type. readObject and writeObject let one codec nest others on the same stream.
 * ResourceManagement.using manages each stream's lifetime.
 */
package faces.render.prt

import java.io._

import scalismo.faces.utils.ResourceManagement

package object io {
  
  // feel free to add additional implementations as needed
  implicit def denseVectorFloatIO = BreezeIO.DenseVectorFloatIO
  implicit def denseMatrixFloatIO = BreezeIO.DenseMatrixFloatIO
  implicit def denseVectorDoubleIO = BreezeIO.DenseVectorDoubleIO
  implicit def denseMatrixDoubleIO = BreezeIO.DenseMatrixDoubleIO
  implicit def triangulationIO = TriangulationIO
  implicit def occlusionInformationIO = OcclusionInformationIO
  implicit def transferIO = TransferIO
  implicit def tabulatedSHBrdfIO = TabulatedSHBrdfIO
  implicit def tabulatedSHBrdfWithCosineTermIO = TabulatedSHBrdfWithCosineTermIO
  implicit def headerIO = Header
  
  /**
   * The codec is resolved from B, so read[Transfer](file) picks TransferIO from the implicits
   * above.
   */
  def read[B](file: File)(implicit io: IOImplementation[B]): B = file >> (stream => io.read(stream))
  def write[B](file: File, data: B)(implicit io: IOImplementation[B]): Unit = (file << (stream => io.write(stream, data)))
  
  final implicit class InputStreamExtension(val stream: DataInputStream) extends AnyVal {
    def readObject[B](implicit io: IOImplementation[B]): B = io.read(stream)
  }
  
  final implicit class OutputStreamExtension(val stream: DataOutputStream) extends AnyVal {
    def writeObject[B](data: B)(implicit io: IOImplementation[B]) : Unit = io.write(stream, data)
  }
  
  //@TODO verify endianness (is BigEndian by default)
  
  implicit class FileExtension(file: File) {
    
    def >>[T](f: DataInputStream => T): T = ResourceManagement.using(new DataInputStream(new BufferedInputStream(new FileInputStream(file), 16384)))(f) 
    def <<(f: DataOutputStream => Unit): Unit =  {
      // Parent directories are made first because FileOutputStream fails when they are missing;
      // getParentFile is null for a bare file name, hence the Option.
      Option(file.getParentFile).foreach(_.mkdirs())
      ResourceManagement.using(new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 16384)))(f) 
    }
  }
  
}
