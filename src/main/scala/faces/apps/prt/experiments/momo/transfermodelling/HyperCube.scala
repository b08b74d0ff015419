package faces.apps.prt.experiments.momo.transfermodelling

import breeze.generic.UFunc.UImpl2
import breeze.linalg.DenseVector
import breeze.linalg.operators.{OpAdd, OpMulScalar}

import scala.collection.mutable

/**
  * N-dimensional hyper-cube with 2 ^ N vertices.
  *
  */
case class HyperCube[A](vertices: IndexedSeq[A]) {

  import HyperCube._

  require(vertices.nonEmpty)
  // Needed because isPowerOfTwo also accepts 0, so an empty vertex list would otherwise pass.
  require(vertices.length.isPowerOfTwo)

  /** dimensionality of hyper cube */
  val dimensions = vertices.length.log2

  /** d-linear interpolation of hyper cube vertices */
  def interpolate(coefficients: DenseVector[Double])(implicit mul: OpMulScalar.Impl2[A, Double, A], add: OpAdd.Impl2[A, A, A]): A = {
    require(coefficients.length == dimensions)
    val interpolated = mutable.Queue(vertices: _*)
    for {
      d <- 0 until dimensions
      // The range end is read at the start of each dimension pass, so each pass merges pairs and
      // halves the queue: 8 vertices give 4, then 2, then 1.
      i <- 0 until interpolated.length by 2
    } {
      // Adjacent vertices differ in bit 0 of their index, so coefficient 0 blends along
      // VertexIndex dimension 0. For 4 vertices and coefficients (0.25, 0.5), pass 0 gives 0.75*v0
      // + 0.25*v1 and 0.75*v2 + 0.25*v3, and pass 1 averages those two.
      val v0 = mul(interpolated.dequeue(), 1.0 - coefficients(d))
      val v1 = mul(interpolated.dequeue(), coefficients(d))
      interpolated.enqueue(add(v0, v1))
    }
    // Exactly one value remains; with zero dimensions it is the single vertex.
    interpolated.head
  }
}

object HyperCube {

  /** get vertex indices for hyper cube with specific dimensionality */
  def getVertexIndices(dimensions: Int) = 0.until(1 << dimensions).map(VertexIndex)

  /** initialize hyper cube with function mapping from vertex indices to vertex type */
  def apply[A](dimensions: Int)(f: VertexIndex => A): HyperCube[A] =
    HyperCube(getVertexIndices(dimensions).map(f))

  final case class VertexIndex (index: Int) extends AnyVal {
    /** convert vertex index to Int */
    def toIndex: Int = index

    /** true: upper vertex half for this dimension, false: lower half */
    def apply(dimension: Int): Boolean = (index >> dimension & 1) != 0
  }

  private implicit class IntHelper(val v: Int) extends AnyVal {
    /** true: int is power of two, false otherwise */
    def isPowerOfTwo: Boolean = (v & (v - 1)) == 0

    /** logarithm to base 2 of this int */
    def log2: Int = {
      // Rounds down, e.g. 8 gives 3.
      if (v == 0) 0 else 31 - Integer.numberOfLeadingZeros(v)
    }
  }

}
