// Stand-in for scalismo scalismo.io.{HDF5File, HDF5Utils, NDArray}: HDF5 groups and datasets via the
// pure-Java io.jhdf library. Files are either opened for reading or created for writing; writes are
// collected by jhdf's writable tree and go to disk on close(). Layout written by this stand-in:
// writeInt -> scalar int32 dataset; writeArray -> 1-d dataset of the array's element type;
// writeNDArray -> dataset with the NDArray's dims (row-major, last index fastest). Paths may carry
// leading/trailing '/'; writes create missing parent groups.
package scalismo.io

import java.io.File
import java.lang.reflect.{Array => JArray}
import _root_.io.jhdf.HdfFile
import _root_.io.jhdf.api.WritableGroup
import scala.collection.mutable
import scala.reflect.ClassTag
import scala.util.Try

case class NDArray[T](dims: IndexedSeq[Long], data: Array[T])

class HDF5File private[io] (reader: Option[HdfFile], writer: Option[WritableGroup with AutoCloseable]) extends java.io.Closeable {
  private val groups = mutable.Map[List[String], WritableGroup]()

  private def parts(path: String): List[String] = path.split('/').filter(_.nonEmpty).toList
  private def group(ps: List[String]): WritableGroup =
    if (ps.isEmpty) writer.get
    else groups.getOrElseUpdate(ps, group(ps.init).putGroup(ps.last))
  private def put(path: String, data: AnyRef): Try[Unit] = Try {
    val ps = parts(path)
    group(ps.init).putDataset(ps.last, data)
  }
  private def dataset(path: String) = reader.get.getDatasetByPath(parts(path).mkString("/"))

  def createGroup(path: String): Try[Unit] = Try(group(parts(path)))
  def exists(path: String): Boolean = reader match {
    case Some(r) => Try(r.getByPath(parts(path).mkString("/"))).isSuccess
    case None => groups.contains(parts(path))
  }
  def writeInt(path: String, value: Int): Try[Unit] = put(path, Int.box(value))
  def readInt(path: String): Try[Int] = Try(dataset(path).getData match {
    case n: Number => n.intValue
    case a => JArray.get(a, 0).asInstanceOf[Number].intValue
  })
  def writeArray[T](path: String, data: Array[T]): Try[Unit] = put(path, data.asInstanceOf[AnyRef])
  def readArray[T: ClassTag](path: String): Try[Array[T]] = Try(dataset(path).getDataFlat.asInstanceOf[Array[T]])
  def writeNDArray[T](path: String, a: NDArray[T]): Try[Unit] = put(path, nest(a.data.asInstanceOf[AnyRef], a.dims.map(_.toInt).toList))
  def readNDArray[T: ClassTag](path: String): Try[NDArray[T]] = Try {
    val d = dataset(path)
    NDArray(d.getDimensions.toIndexedSeq.map(_.toLong), d.getDataFlat.asInstanceOf[Array[T]])
  }

  /** Flat row-major array -> nested Java array with the given dims. */
  private def nest(flat: AnyRef, dims: List[Int]): AnyRef = dims match {
    case _ :: Nil | Nil => flat
    case n :: rest =>
      val len = rest.product
      val subs = (0 until n).map { i =>
        val s = JArray.newInstance(flat.getClass.getComponentType, len)
        System.arraycopy(flat, i * len, s, 0, len)
        nest(s, rest)
      }
      val out = JArray.newInstance(subs.headOption.map(_.getClass).getOrElse(flat.getClass), n)
      subs.zipWithIndex.foreach { case (s, i) => JArray.set(out, i, s) }
      out
  }

  def close(): Unit = { reader.foreach(_.close()); writer.foreach(_.close()) }
}

object HDF5Utils {
  def createFile(f: File): Try[HDF5File] = Try(new HDF5File(None, Some(HdfFile.write(f.toPath))))
  def openFileForReading(f: File): Try[HDF5File] = Try(new HDF5File(Some(new HdfFile(f)), None))
}
