package faces.render.prt.transfersimulation

import breeze.linalg.DenseVector
import faces.render.prt.geometry.VectorUtils
import faces.render.prt.numerics.SH
import scalismo.geometry.{Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId, TriangleMesh3D}

/** Multi-bounce transfer with a Lambertian BRDF kernel per surface point (as `LambertShader`). */
case class LambertSimulator(mesh: TriangleMesh3D, occlusion: OcclusionInformation, bounces: Int, shBands: Int,
                            brdf: MeshSurfaceProperty[DenseVector[Double]]) extends TransferSimulatorMultiBounce {
  private lazy val normals = mesh.vertexNormals

  override protected def getBRDF(triangleId: TriangleId, bcc: BarycentricCoordinates, sample: Vector[_3D]): DenseVector[Double] =
    SymmetricBrdfSimulators.kernel(brdf(triangleId, bcc), shBands) *:* SH.project(normals(triangleId, bcc).normalize, shBands)
}

/** Multi-bounce transfer with a glossy kernel around the mirror direction of the ray (as `GlossyShader`). */
case class GlossySimulator(mesh: TriangleMesh3D, occlusion: OcclusionInformation, bounces: Int, shBands: Int,
                           brdf: MeshSurfaceProperty[DenseVector[Double]]) extends TransferSimulatorMultiBounce {
  private lazy val normals = mesh.vertexNormals

  override protected def getBRDF(triangleId: TriangleId, bcc: BarycentricCoordinates, sample: Vector[_3D]): DenseVector[Double] = {
    val reflected = VectorUtils.reflect(sample, normals(triangleId, bcc).normalize)
    SymmetricBrdfSimulators.kernel(brdf(triangleId, bcc), shBands) *:* SH.project(reflected, shBands)
  }
}

private object SymmetricBrdfSimulators {
  /** The kernel cut or zero-padded to shBands² entries. */
  def kernel(k: DenseVector[Double], shBands: Int): DenseVector[Double] =
    DenseVector.tabulate(shBands * shBands)(i => if (i < k.length) k(i) else 0.0)
}
