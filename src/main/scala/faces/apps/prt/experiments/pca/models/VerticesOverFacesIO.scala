/*
 * Serialises a per-vertex model set over a mesh triangulation to and from binary data streams. The
 * stream holds an ignored version int, the transfer row and column counts, the triangle list, a
 * vertex count, then every vertex's PCA model followed by every vertex's matrix. Doubles are
 * stored as floats, so a round trip loses precision.
 */
package faces.apps.prt.experiments.pca.models

import java.io._

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.apps.prt.experiments.linalg.{MatrixVectorizer, PCModel, Vectorizer}
import faces.render.prt.io.IOImplementation
import faces.render.prt.io._
import scalismo.mesh.{TriangleCell, TriangleList}

object VerticesOverFacesIO extends IOImplementation[VerticesOverFaces] {
  implicit val triangulationIO: TriangulationIO.type = TriangulationIO

  override def read(stream: DataInputStream) = {
    // read data
    stream.readInt() // version identifier, not evaluated
    val transferRows = stream.readInt()
    val transferCols = stream.readInt()
    val triangles = stream.readObject[TriangleList]
    val vertexCount = stream.readInt()

    // The header dimensions must be read before any model, because PCModelIO needs this vectorizer
    // implicitly.
    implicit val vectorizer = new MatrixVectorizer(transferRows, transferCols)
    implicit val pcModelIO = PCModelIO[DenseMatrix[Double]]()

    // zipped pairs the i-th model with the i-th matrix, so both sequences must hold vertexCount
    // entries in the same vertex order.
    VerticesOverFaces(
      triangles,
      vertexModels = (IndexedSeq.fill(vertexCount)(stream.readObject[PCModel[DenseMatrix[Double]]]),
        IndexedSeq.fill(vertexCount)(stream.readObject[DenseMatrix[Float]] mapValues (_.toDouble))).zipped.toIndexedSeq
    )
  }

  override def write(stream: DataOutputStream, data: VerticesOverFaces) = {
    // write content; the vectorizer is not needed for writing
    implicit val pcModelIO = PCModelIO[DenseMatrix[Double]]()(null)

    stream.writeInt(0) // version identifier
    stream.writeInt(data.transferRows)
    stream.writeInt(data.transferCols)
    stream.writeObject(data.triangulation)
    stream.writeInt(data.vertexModels.size)
    // All models are written before any matrix, matching the two separate fill passes in read.
    data.vertexModels.unzip._1 foreach (stream.writeObject(_))
    data.vertexModels.unzip._2 foreach (m => stream.writeObject(m mapValues (_.toFloat)))
  }

  object TriangulationIO extends IOImplementation[TriangleList] {
    /**
     * The triangle count comes first, then three point ids per triangle, in the order write emits
     * them.
     */
    override def read(stream: DataInputStream) = TriangleList(
      IndexedSeq.fill(stream.readInt())(
        TriangleCell(stream.readInt(), stream.readInt(), stream.readInt())
      )
    )

    override def write(stream: DataOutputStream, data: TriangleList) = {
      stream.writeInt(data.triangles.size)
      data.triangles foreach { t =>
        stream.writeInt(t.ptId1)
        stream.writeInt(t.ptId2)
        stream.writeInt(t.ptId3)
      }
    }
  }

  case class PCModelIO[A]()(implicit vectorizer: Vectorizer[A]) extends IOImplementation[PCModel[A]] {
    override def read(stream: DataInputStream): PCModel[A] = {
      // Named arguments are evaluated left to right as written, so this order must match write:
      // mu, u, s, then sampleCount.
      PCModel(
        mu = stream.readObject[DenseVector[Float]] mapValues (_.toDouble),
        u = stream.readObject[DenseMatrix[Float]] mapValues (_.toDouble),
        s = stream.readObject[DenseVector[Float]] mapValues (_.toDouble),
        sampleCount = stream.readInt()
      )
    }

    override def write(stream: DataOutputStream, data: PCModel[A]) = {
      stream.writeObject(data.mu mapValues (_.toFloat))
      stream.writeObject(data.u mapValues (_.toFloat))
      stream.writeObject(data.s mapValues (_.toFloat))
      stream.writeInt(data.sampleCount)
    }
  }

}
