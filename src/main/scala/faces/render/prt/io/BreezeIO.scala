/*
 * Serializes Breeze dense Float and Double vectors and matrices to and from Java binary data
 * streams. Each codec pairs a shape header (an int length for vectors; int rows then int cols for
 * matrices) with an element trait that reads or writes one value, then writes every element after
 * the header. The four objects fix one pairing each, so data must be read with the codec that
 * wrote it.
 */
package faces.render.prt.io

import java.io.{DataInputStream, DataOutputStream}

import breeze.linalg.{DenseMatrix, DenseVector}

object BreezeIO {

  sealed trait ValueIO[A] {
    protected def readA(stream: DataInputStream): A

    protected def writeA(stream: DataOutputStream, data: A): Unit
  }

  sealed trait FloatIO extends ValueIO[Float] {
    override protected def readA(stream: DataInputStream): Float = stream.readFloat()

    override protected def writeA(stream: DataOutputStream, data: Float): Unit = stream.writeFloat(data)
  }

  sealed trait DoubleIO extends ValueIO[Double] {
    override protected def readA(stream: DataInputStream): Double = stream.readDouble()

    override protected def writeA(stream: DataOutputStream, data: Double): Unit = stream.writeDouble(data)
  }

  sealed abstract class VectorIO[@specialized A](implicit classTag: scala.reflect.ClassTag[A]) extends IOImplementation[DenseVector[A]] with ValueIO[A] {
    override def read(stream: DataInputStream): DenseVector[A] = {
      val length = stream.readInt()
      // Array.fill calls readA once per slot, in order, so elements come off the stream in the
      // order write emitted them.
      val data = Array.fill(length)(readA(stream))
      new DenseVector[A](data)
    }

    override def write(stream: DataOutputStream, denseVector: DenseVector[A]) = {
      stream.writeInt(denseVector.length)
      denseVector.toArray foreach (writeA(stream, _))
    }
  }

  sealed abstract class MatrixIO[@specialized A](implicit classTag: scala.reflect.ClassTag[A]) extends IOImplementation[DenseMatrix[A]] with ValueIO[A] {
    override def read(stream: DataInputStream): DenseMatrix[A] = {
      val rows = stream.readInt()
      val cols = stream.readInt()
      // A 2 by 3 header reads six values into a column-major array, the layout that the
      // DenseMatrix constructor expects and that toArray writes out.
      val data = Array.fill(rows * cols)(readA(stream))
      new DenseMatrix[A](rows, cols, data)
    }

    override def write(stream: DataOutputStream, denseMatrix: DenseMatrix[A]) = {
      stream.writeInt(denseMatrix.rows)
      stream.writeInt(denseMatrix.cols)
      denseMatrix.toArray foreach (writeA(stream, _))
    }
  }

  object DenseVectorFloatIO extends VectorIO[Float] with FloatIO

  object DenseMatrixFloatIO extends MatrixIO[Float] with FloatIO

  object DenseVectorDoubleIO extends VectorIO[Double] with DoubleIO

  object DenseMatrixDoubleIO extends MatrixIO[Double] with DoubleIO

}
