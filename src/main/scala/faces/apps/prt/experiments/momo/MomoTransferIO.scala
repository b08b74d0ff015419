/*
 * Saves and restores, as one binary file, two sequences of matrices and two vectors, narrowing
 * Doubles to Float when writing and widening them back on reading, so loaded values carry only
 * single precision. Store writes occlusion, full, shape and color in that fixed order, and load
 * reads them back in the same order. The case class also turns the shape and color vectors into a
 * MoMoCoefficients value.
 */
package faces.apps.prt.experiments.momo

import java.io._

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.render.prt.io.FileExtension
import faces.render.prt.io.{IndexedSeqIO, InputStreamExtension, OutputStreamExtension}
import scalismo.faces.momo.MoMoCoefficients

object MomoTransferIO {
  import faces.render.prt.io.denseVectorFloatIO
  import faces.render.prt.io.denseMatrixFloatIO

  private type DVecF = DenseVector[Float]
  private type DMatF = DenseMatrix[Float]
  private type MatSeq = IndexedSeq[DMatF]

  /**
   * The MatSeq reads and writes below resolve this implicit codec for sequences of float matrices.
   */
  private implicit val matSeqIO = IndexedSeqIO.get[DMatF]

  // values are written in single precision and widened to Double on load
  def store(file: File, data: MomoTransferData): Unit = {
    file << { s =>
      s.writeObject[MatSeq](data.occlusion.map(m => m.mapValues(_.toFloat)))
      s.writeObject[MatSeq](data.full.map(m => m.mapValues(_.toFloat)))
      s.writeObject[DVecF](data.shape.map(_.toFloat))
      s.writeObject[DVecF](data.color.map(_.toFloat))
    }
  }

  def load(file: File): MomoTransferData = {
    file >> { s =>
      // The reads follow the order of the writes in store, since each read takes the next stored
      // object.
      val occlusion = s.readObject[MatSeq].map(m => m.mapValues(_.toDouble))
      val full = s.readObject[MatSeq].map(m => m.mapValues(_.toDouble))
      val shape = s.readObject[DVecF].map(_.toDouble)
      val color = s.readObject[DVecF].map(_.toDouble)
      new MomoTransferData(occlusion, full, shape, color)
    }
  }
}


case class MomoTransferData(occlusion: IndexedSeq[DenseMatrix[Double]],
                            full: IndexedSeq[DenseMatrix[Double]],
                            shape: DenseVector[Double],
                            color: DenseVector[Double]) {
  /**
   * Built once when the data is constructed, from the shape and color arrays.
   */
  val momoCoefficients = MoMoCoefficients(shape.toArray.toIndexedSeq, color.toArray.toIndexedSeq)
}
