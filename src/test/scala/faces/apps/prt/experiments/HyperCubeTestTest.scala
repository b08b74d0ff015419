/*
 * Captures what HyperCubeTest.main prints and checks three lines: the eight unit-cube corners with
 * the first coordinate changing fastest, an interpolated vector and a scalar.
 */
package faces.apps.prt.experiments

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class HyperCubeTestTest {

  @Test def printsCornersAndBothInterpolations(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(HyperCubeTest.main(Array()))
    val lines = out.toString.trim.split("\n").map(_.trim)
    assertEquals("Vector(DenseVector(0.0, 0.0, 0.0), DenseVector(1.0, 0.0, 0.0), DenseVector(0.0, 1.0, 0.0), " +
      "DenseVector(1.0, 1.0, 0.0), DenseVector(0.0, 0.0, 1.0), DenseVector(1.0, 0.0, 1.0), " +
      "DenseVector(0.0, 1.0, 1.0), DenseVector(1.0, 1.0, 1.0))", lines(0))
    // The vector line is parsed back into doubles so it can be compared with a 1e-12 tolerance
    // instead of as text.
    val inner = lines(1).stripPrefix("DenseVector(").stripSuffix(")").split(",").map(_.trim.toDouble)
    assertArrayEquals(Array(0.5, 0.1, -2.0), inner, 1e-12)
    assertEquals(1.5, lines(2).toDouble, 1e-12)
  }
}
