/*
 * Checks the two transfer providers against the tiny model: linear interpolation between grid
 * corners with clamping outside the grid, and nearest-neighbour search.
 */
package faces.apps.prt.experiments.momo

import java.io.File
import java.nio.file.Files

import breeze.linalg.DenseMatrix
import faces.apps.prt.experiments.TinyMomo
import faces.apps.prt.experiments.momo.transfermodelling.LinearTransferDataProvider.DataVector
import faces.apps.prt.experiments.momo.transfermodelling.{LinearTransferDataProvider, NearestNeighborTransferDataProvider}
import org.junit.Assert._
import org.junit.Test
import scalismo.faces.io.MoMoIO
import scalismo.faces.momo.MoMoCoefficients

class TransferProvidersTest {
  val momo = MoMoIO.read(TinyMomo.write(new File(Files.createTempDirectory("momo").toFile, "m.h5"))).get.neutralModel
  /**
   * 25 vertices, each a 2 × 2 matrix filled with v, so any vertex and entry shows which sample was
   * chosen.
   */
  def transfer(v: Double) = IndexedSeq.fill(25)(DenseMatrix.fill(2, 2)(v))
  /**
   * Only the first shape and the first colour coefficient are set; the model has 6 and 2.
   */
  def coefficients(shape0: Double, color0: Double) = MoMoCoefficients(IndexedSeq(shape0, 0, 0, 0, 0, 0), IndexedSeq(color0, 0))

  @Test def linearInterpolatesBetweenTheCornersAndClampsOutside(): Unit = {
    // one dimension, shape coefficient 0 at ±2: corners 1 (at -2) and 3 (at +2)
    val linear = LinearTransferDataProvider(momo, IndexedSeq(transfer(1), transfer(3)), IndexedSeq((DataVector.Shape, 0, 2.0)))
    // Coefficient 1 lies (1 + 2) / 4 = 0.75 of the way from -2 to +2, so the result is 1 + 0.75 ·
    // (3 - 1) = 2.5.
    assertEquals(2.5, linear(coefficients(1, 0)).pointData(7)(0, 0), 1e-12)
    // Coefficient 5 is clamped to +2, giving the upper corner's value of 3.
    assertEquals(3.0, linear(coefficients(5, 0)).pointData(7)(0, 0), 1e-12)
  }

  @Test def nearestNeighbourWeighsCoefficientsByTheModelsStandardDeviation(): Unit = {
    // shape sdev 20, colour sdev 0.1: a shape step of 0.1 is farther than a colour step of 1
    val nn = new NearestNeighborTransferDataProvider(momo, IndexedSeq(coefficients(0.1, 0) -> transfer(1), coefficients(0, 1) -> transfer(2)))
    // Scaled by the deviations, the shape step is 0.1 · 20 = 2 and the colour step is 1 · 0.1 =
    // 0.1, so the colour sample with value 2 is nearest.
    assertEquals(2.0, nn(coefficients(0, 0)).pointData(0)(1, 1), 0)
  }
}
