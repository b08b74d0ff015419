/*
 * Builds a multi-bounce transfer simulator whose surface response is an SH BRDF placed into object
 * space by the local tangent frame. BRDF values are evaluated per sample direction, and SH
 * rotation matrices come from each point's tangent frame.
 */
package faces.render.prt.transfersimulation

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.render.prt.numerics.SH.SHRotation
import faces.render.prt.render.brdf.SHBrdf
import faces.render.prt.render.shaders.UniversalShader
import scalismo.geometry.{Vector, _3D}
import scalismo.mesh._

case class UniversalPrtSimulator(mesh: TriangleMesh3D,
                                 occlusion: OcclusionInformation,
                                 bounces: Int,
                                 shBands: Int,
                                 bsdf: MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm],
                                 tangentSpace: SurfacePointProperty[DenseMatrix[Double]]) extends TransferSimulatorMultiBounce {

  /**
   * The BSDF and the tangent frame are both looked up at the same triangle and barycentric
   * position.
   */
  override def getBRDF(triangleId: TriangleId, bcc: BarycentricCoordinates, sample: Vector[_3D]): DenseVector[Double] = {
    UniversalShader.getObjectSpaceBSDF(bsdf(triangleId, bcc), tangentSpace(triangleId, bcc), sample.toBreezeVector)
  }

  // SH rotation matrix per point, derived from the tangent space at that point
  protected lazy val shRotations: IndexedSeq[DenseMatrix[Double]] = {
    // Being lazy, the map runs only once, on first access, and yields one matrix per entry of the
    // tangent-space point data.
    tangentSpace.pointData.map(x => new SHRotation(x).fullMatrix(shBands))
  }
}
