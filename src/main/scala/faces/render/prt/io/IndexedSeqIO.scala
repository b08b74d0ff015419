/*
 * Serializes an IndexedSeq as an Int element count followed by each element in order, passing
 * every element to the implicit element serializer; get builds one for any serializable element
 * type.
 */
package faces.render.prt.io

import java.io.{DataInputStream, DataOutputStream}

class IndexedSeqIO[A] private (implicit io: IOImplementation[A]) extends IOImplementation[IndexedSeq[A]] {
  override def read(stream: DataInputStream): IndexedSeq[A] = {
    val size = stream.readInt()
    IndexedSeq.fill(size)(io.read(stream))
  }

  override def write(stream: DataOutputStream, data: IndexedSeq[A]) {
    stream.writeInt(data.size)
    data.foreach(io.write(stream, _))
  }
}

object IndexedSeqIO {
  def get[A](implicit io: IOImplementation[A]): IndexedSeqIO[A] = new IndexedSeqIO[A]
}
