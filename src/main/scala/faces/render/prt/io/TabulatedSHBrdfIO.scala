/*
 * Stores a TabulatedSHBrdf as a versioned Header, a flag for whether the cosine term is included,
 * and its coefficient vectors as a length-prefixed sequence. Read checks the header first and
 * rebuilds the BRDF through the factory that matches the flag.
 */
package faces.render.prt.io

import java.io.{DataInputStream, DataOutputStream}

import breeze.linalg.DenseVector
import faces.render.prt.render.brdf.TabulatedSHBrdf
import faces.render.prt.render.brdf.TabulatedSHBrdf.DefaultMapping

/**
  * Serialization implementation for [[TabulatedSHBrdf]] instances using [[DefaultMapping]].
  */
object TabulatedSHBrdfIO extends IOImplementation[TabulatedSHBrdf] {
  private val header = Header("TabulatedSHBrdf", version = 1)

  private type BrdfData = IndexedSeq[DenseVector[Double]]

  override def read(stream: DataInputStream): TabulatedSHBrdf = {
    header.requireCompatible(stream.readObject[Header], "TabulatedSHBrdf data")
    val cosineTerm = stream.readBoolean()
    val brdfData = stream.readObject[BrdfData](IndexedSeqIO.get[DenseVector[Double]])
    if (cosineTerm) TabulatedSHBrdf.withCosineTerm(brdfData) else TabulatedSHBrdf.withoutCosineTerm(brdfData)
  }

  override def write(stream: DataOutputStream, data: TabulatedSHBrdf) {
    // Only the flag and the buffer are written, not the mapping, so any other mapping could not be
    // restored on read.
    require(data.mapping.isInstanceOf[DefaultMapping], "The TabulatedSHBrdf must use TabulatedSHBrdf.DefaultMapping in order to be serialized.")
    stream.writeObject(header)
    stream.writeBoolean(data.includesCosineTerm)
    stream.writeObject(data.buffer)(IndexedSeqIO.get[DenseVector[Double]])
  }
}
