package faces.render.prt.numerics

import breeze.linalg.DenseVector
import faces.render.prt.functions.SphericalFunction
import scalismo.faces.numerics.SHIndex
import scalismo.geometry.{Vector, Vector3D, _3D}

import scala.language.implicitConversions

/** Projection onto the real SH basis (index i = l² + l + m; `bands` bands give bands² coefficients). */
package object SH {

  type SHVector = DenseVector[Double]

  /** The bands² basis values at direction v. */
  def project(v: Vector[_3D], bands: Int): DenseVector[Double] = SH(v, bands)

  /** Monte-Carlo projection of f: c_i = 4π/N · Σ_s f(s)·Y_i(s). */
  def project[A](f: Vector3D => A, samples: SHProjectionSamples)(implicit toDouble: A => Double): DenseVector[Double] =
    SH(SphericalFunction((v: Vector3D) => toDouble(f(v))), samples)

  def project[A](f: Vector3D => A)(samples: SHProjectionSamples)(implicit toDouble: A => Double, d: DummyImplicit): DenseVector[Double] =
    project(f, samples)

  /** Zonal projection of f(θ), θ the polar angle; the coefficients with m ≠ 0 are zero. */
  def projectZH(f: Double => Double, samples: SHProjectionSamples): ZH =
    SH(project((v: Vector3D) => f(math.acos(math.max(-1.0, math.min(1.0, v.z)))), samples)).getZonalHarmonics

  /** Per-coefficient weights (length bands²). */
  trait SHWindow { def apply(bands: Int): DenseVector[Double] }

  /** Lanczos σ-factors against ringing: sin(πl/n)/(πl/n). */
  implicit object sincWindow extends SHWindow {
    def apply(bands: Int): DenseVector[Double] = DenseVector.tabulate(bands * bands) { i =>
      val x = math.Pi * SHIndex(i).l / bands
      if (x == 0) 1.0 else math.sin(x) / x
    }
  }

  implicit def denseVectorToSHVector(v: DenseVector[Double]): SH = SH(v)
}
