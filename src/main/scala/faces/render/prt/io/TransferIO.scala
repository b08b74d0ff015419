/*
 * Stores a Transfer as a tagged binary record: a UTF magic string and an int version, then the
 * triangulation, then the per-point matrices narrowed to Float, then a Boolean marking
 * single-bounce transfer. read must consume the fields in exactly the order write emits them.
 */
package faces.render.prt.io

import breeze.linalg.DenseMatrix
import faces.render.prt.transfersimulation.{Transfer,TransferSingleBounce}

import java.io.{DataInputStream, DataOutputStream}

// IO implementation to store and load computed transfer
object TransferIO extends IOImplementation[Transfer]{
  private val magicNumber = "TransferData"
  private val version = 1

  private type DMatF = DenseMatrix[Float]
  private type MatSeq = IndexedSeq[DMatF]
  private implicit val matSeqIO: IndexedSeqIO[DMatF] = IndexedSeqIO.get

  override def read(stream: DataInputStream): Transfer = {

    val readMagic = stream.readUTF()
    val readVersion = stream.readInt()
    // Both header fields are read before either check, so a mismatched magic string is reported
    // even when the version is also wrong.
    require(readMagic == magicNumber, "Incorrect transfer data format.")
    require(readVersion == version, "Incorrect transfer data format version.")

    val triangulation = stream.readObject[scalismo.mesh.TriangleList]
    val floatMatrices = stream.readObject[MatSeq]

    if(stream.readBoolean()) {
      // The matrices come back as Double but hold only Float precision, because write narrowed
      // them.
      Transfer.singleBounceTransfer(triangulation, floatMatrices.map(_.map(_.toDouble)))
    } else {
      Transfer.apply(triangulation, floatMatrices.map(_.map(_.toDouble)))
    }
  }

  override def write(stream: DataOutputStream, transfer: Transfer): Unit = {

    stream.writeUTF(magicNumber)
    stream.writeInt(version)

    import transfer.surfacePointProperty
    stream.writeObject(surfacePointProperty.triangulation)
    stream.writeObject[MatSeq](surfacePointProperty.pointData.map(_.mapValues(_.toFloat)))
    // On read, true rebuilds the transfer via singleBounceTransfer and false via Transfer.apply.
    stream.writeBoolean(transfer.isInstanceOf[TransferSingleBounce])
  }
}
