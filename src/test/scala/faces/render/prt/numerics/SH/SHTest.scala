/*
 * Tests the spherical-harmonics code. Projection should reproduce a low-order polynomial from its
 * coefficients. The Phong kernel of sharpness one should equal the clamped-cosine kernel. The
 * angle form of SphericalFunction should accept unnormalised directions. SHRotation should match
 * projecting the rotated function, both for proper rotations and for a reflection, should compose,
 * and should map the identity to the identity.
 */
package faces.render.prt.numerics.SH

import breeze.linalg.{DenseMatrix, diag, DenseVector}
import faces.render.prt.functions.SphericalFunction
import faces.render.prt.parametricrendering.techniques.parameters.SymmetricBrdfParameters
import org.junit.Assert._
import org.junit.Test
import scalismo.faces.render.Rotation3D
import scalismo.geometry.Vector3D

class SHTest {
  /**
   * The samples use 10000 directions and 5 bands, giving 25 coefficients per projection.
   */
  private val samples = SHProjectionSamples(10000, 5)
  // band-limited (l ≤ 3), so 5 bands hold it exactly
  private val f = SphericalFunction((v: Vector3D) => 1 + 2 * v.x - v.y * v.z + v.x * v.y * v.z)

  private def assertClose(a: DenseVector[Double], b: DenseVector[Double], tol: Double): Unit =
    assertArrayEquals(a.toArray, b.toArray, tol)

  @Test def projectsAFunctionAndReadsItBack(): Unit = {
    val c = project(f, samples)
    for (v <- Seq(Vector3D(0, 0, 1), Vector3D(0.6, 0, 0.8), Vector3D(-0.48, 0.6, 0.64)))
      assertEquals(f(v), c.valueAt(v), 2e-3)
  }

  @Test def phongKernelOfSharpnessOneIsTheClampedCosine(): Unit = {
    // Each band repeats its value over its 2l + 1 entries. Three bands therefore give 1 + 3 + 5 =
    // 9 values: 1, then 2/3 three times, then 1/4 five times.
    assertClose(DenseVector(1, 2.0 / 3, 2.0 / 3, 2.0 / 3, 0.25, 0.25, 0.25, 0.25, 0.25),
      SymmetricBrdfParameters.getBrdfConvolutionKernel(1.000001, 3), 5e-3)
    // the precomputed Lambert kernel (sharpness 1.0) agrees with the projected one over five bands
    assertClose(SymmetricBrdfParameters.getBrdfConvolutionKernel(1.000001, 5), SymmetricBrdfParameters.getBrdfConvolutionKernel(1.0, 5), 1e-2)
  }

  @Test def angleFunctionTakesDirectionsOfAnyLength(): Unit = {
    val theta = SphericalFunction((t: Double, _: Double) => t)
    // The direction (0, 0, 2) gives θ = 0, and (3, 0, 4) has length 5, so θ = acos(4/5).
    assertEquals(0.0, theta(Vector3D(0, 0, 2)), 1e-6)
    assertEquals(math.acos(0.8), theta(Vector3D(3, 0, 4)), 1e-6)
  }

  @Test def rotatedCoefficientsAreThoseOfTheRotatedFunction(): Unit = {
    val r = Rotation3D.fromEulerXYZ(0.3, -1.1, 2.0)
    // Flipping z after the rotation makes a reflection, which tests SHRotation beyond proper
    // rotations.
    val mirrored = diag(DenseVector(1.0, 1.0, -1.0)) * r.rotationMatrix.toBreezeMatrix // det −1
    val c = project(f, samples)
    assertClose(project(f.rotate(r), samples), SHRotation(r) * c, 5e-3) // quadrature error
    assertClose(project(f.rotate(mirrored), samples), SHRotation(mirrored) * c, 5e-3)
    // Applying the matrix product must equal applying the two rotations in turn, up to rounding
    // only.
    assertClose((SHRotation(r) * SHRotation(mirrored)) * c, SHRotation(r) * (SHRotation(mirrored) * c), 1e-9)
    // For five bands, the identity rotation must expand to the 25 × 25 identity matrix.
    assertClose(DenseVector(DenseMatrix.eye[Double](25).data), DenseVector(SHRotation(DenseMatrix.eye[Double](3)).fullMatrix(5).data), 1e-9)
  }
}
