/*
 * Approximates a transfer data provider by multilinear interpolation over a few chosen model
 * coefficients. `generate` evaluates an existing provider at each corner of a hypercube, with
 * every chosen coefficient set to plus or minus its scale and all others zero. `apply` then maps
 * requested coefficients into that cube and interpolates the stored per-point matrix sequences
 * through `HyperCube`, using the `mul` and `add` implicits.
 */
package faces.apps.prt.experiments.momo.transfermodelling

import java.io.{DataInputStream, DataOutputStream}

import breeze.linalg.operators.{OpAdd, OpMulScalar}
import breeze.linalg.{DenseMatrix, DenseVector, max, min}
import faces.apps.prt.experiments.momo.transfermodelling.LinearTransferDataProvider.DataVector.DataVector
import faces.apps.prt.experiments.momo.transfermodelling.LinearTransferDataProvider.{DataVector, add, mul}
import faces.render.prt.io.IOImplementation
import scalismo.faces.momo.{MoMoBasic, MoMoCoefficients}
import scalismo.mesh.SurfacePointProperty

case class LinearTransferDataProvider(momo: MoMoBasic, transferVertices: IndexedSeq[IndexedSeq[DenseMatrix[Double]]], coefficientsSettings: IndexedSeq[(DataVector, Int, Double)])
  extends TransferDataProvider with TransferDataProviderHelper {

  // Each coefficient setting doubles the corner count, so three settings need eight corner
  // entries.
  require(transferVertices.length == 1 << coefficientsSettings.length)
  private val _hyperCube = new HyperCube(transferVertices)

  override def apply(coefficients: MoMoCoefficients): SurfacePointProperty[DenseMatrix[Double]] = {

    // Dividing by the scale `s` maps the corner values minus `s` and plus `s` to minus one and
    // one; for example, 0.5 with `s` = 2 gives 0.25, which becomes 0.625 below.
    val parameter = DenseVector(
      coefficientsSettings.map {
        case (DataVector.Shape, k, s) => coefficients.shape(k)/s
        case (DataVector.Color, k, s) => coefficients.color(k)/s
      }: _*
    )

    // convert from [-1, 1]^k to [0, 1] ^k and clamp
    val clamped = parameter.mapValues(p => min(max(p*0.5+0.5, 0.0), 1.0))

    // Interpolation blends whole matrix sequences, which is why `mul` and `add` are passed
    // explicitly.
    _hyperCube.interpolate(clamped)(mul, add)
  }
}

object LinearTransferDataProvider extends IOImplementation[LinearTransferDataProvider] {
  object DataVector extends Enumeration {
    type DataVector = Value
    val Shape, Color = Value
  }
  private type Transfer = IndexedSeq[DenseMatrix[Double]]

  private implicit object mul extends OpMulScalar.Impl2[Transfer, Double, Transfer] {
    override def apply(v: Transfer, v2: Double): Transfer = v.map(_ * v2)
  }

  private implicit object add extends OpAdd.Impl2[Transfer, Transfer, Transfer] {
    /**
     * Matrices are paired by position, so both sequences are expected to have the same length.
     */
    override def apply(v1: Transfer, v2: Transfer): Transfer =
      (v1, v2).zipped.map { (a, b) => a + b }
  }

  def generate(momo: MoMoBasic,
               coefficients: IndexedSeq[(DataVector, Int, Double)],
               transferDataProvider: TransferDataProvider
              ): LinearTransferDataProvider = {

    val dimensions = coefficients.length
    val vertices = for (vertex <- HyperCube.getVertexIndices(dimensions)) yield {

      val shapeVector = DenseVector.zeros[Double](momo.shape.rank)
      val colorVector = DenseVector.zeros[Double](momo.color.rank)

      for (i <- Range(0, dimensions)) {
        val coefficent = coefficients(i)
        // A true corner bit gives plus `s`, which lands at 1 after the mapping in `apply`; false
        // gives minus `s`, which lands at 0.
        val v = if (vertex(i)) 1 else -1

        coefficent match {
          // If two settings name the same index, the later one overwrites the earlier.
          case (DataVector.Shape, k, s) => shapeVector(k) = v * s
          case (DataVector.Color, k, s) => colorVector(k) = v * s
        }
      }

      transferDataProvider.apply(
        MoMoCoefficients(shapeVector.toArray.toIndexedSeq, colorVector.toArray.toIndexedSeq)
      ).pointData
    }

    LinearTransferDataProvider(momo, vertices, coefficients)
  }

  override def read(stream: DataInputStream): LinearTransferDataProvider = ???

  override def write(s: DataOutputStream, data: LinearTransferDataProvider) = ???
}
