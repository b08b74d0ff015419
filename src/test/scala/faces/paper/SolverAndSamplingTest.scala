/*
 * Tests two numeric helpers. PRTHarmonicsSolver should average the per-point light solutions of
 * scaled identity transfers. ShapeSampling's random axis mutation should leave every shape
 * coefficient at 0 or ±2, with both signs appearing.
 */
package faces.paper

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.render.prt.utils.Interpolators._
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import scalismo.common.PointId
import scalismo.faces.momo.MoMoCoefficients
import scalismo.mesh.{SurfacePointProperty, TriangleCell, TriangleList}
import scalismo.utils.Random

class SolverAndSamplingTest {

  // PRTHarmonicsSolver: the light is the equal-weight mean of the per-point solutions
  @Test def solverReturnsTheMeanOfThePointSolutions(): Unit = {
    val tri = TriangleList(IndexedSeq(TriangleCell(PointId(0), PointId(1), PointId(2))))
    val transfer = SurfacePointProperty(tri, IndexedSeq(1.0, 2.0, 4.0).map(s => DenseMatrix.eye[Double](2) * s))
    val l = PRTHarmonicsSolver(transfer, DenseVector(4.0, 8.0))
    val mean = (1.0 + 0.5 + 0.25) / 3
    assertEquals(4 * mean, l(0), 1e-9)
    assertEquals(8 * mean, l(1), 1e-9)
  }

  // ShapeSampling: random mutations set axes to -2 and to +2
  @Test def randomAxisMutationsTakeBothValues(): Unit = {
    val base = MoMoCoefficients(DenseVector.zeros[Double](20), DenseVector.zeros[Double](1), DenseVector.zeros[Double](1))
    // Twenty zero shape coefficients receive forty random mutations under seed 3, so some axes can
    // be hit more than once.
    val shape = ShapeSampling.generateShapeDataRandomAxisAndValue(base, 20, 40)(Random(3)).shape.toArray
    assertTrue(shape.contains(2.0) && shape.contains(-2.0))
    assertTrue(shape.forall(v => v == 0.0 || math.abs(v) == 2.0))
  }
}
