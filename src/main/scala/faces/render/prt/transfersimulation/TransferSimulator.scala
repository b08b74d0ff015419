package faces.render.prt.transfersimulation

import breeze.linalg.DenseMatrix
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.VectorsOnUnitSphere._
import scalismo.mesh.{TriangleList, TriangleMesh3D}

/**
  * base and utility for all transfer simulators
  *
  * each simulator is assumed to compute the transfer from [[shBandsIn]] to [[shBandsOut]] SH bands
  * using the given occlusion information
  */
trait TransferSimulator {
  /** mesh for which transfers should be simulated */
  val mesh: TriangleMesh3D

  /** local occlusion of the given mesh */
  val occlusion: OcclusionInformation

  /** number of SH bands */
  val shBands: Int

  /** number of SH bands used for input (light) */
  val shBandsIn: Int = shBands

  /** number of SH bands used for output (transport) */
  val shBandsOut: Int = shBands

  /** type alias for the transfer matrices computed by the simulators */
  protected type TransferMatrices = IndexedSeq[DenseMatrix[Double]]

  /**
   * These vals are computed during trait initialization. So mesh, occlusion and shBands must
   * already be set then, e.g. as constructor parameters, or they are still null or 0.
   */
  protected val vertexCount: Int = mesh.pointSet.numberOfPoints
  protected val triangulation: TriangleList = mesh.triangulation

  // sample directions on S^2 to evaluate the integrals,
  // both as vectors and projected onto the SH basis
  protected val samples = toIndexedSeq(occlusion.raycastDirections)
  /**
   * Projected with shBands, not shBandsIn or shBandsOut.
   */
  protected val samplesSh = toIndexedSeq(occlusion.raycastDirections).map(
    SH.project(_, shBands)
  )

  /**
   * A def, so each call gives a fresh zero matrix; 3 bands out and in give 9x9.
   */
  protected def emptyMatrix: DenseMatrix[Double] = DenseMatrix.zeros(shBandsOut * shBandsOut, shBandsIn * shBandsIn)

  // solid angle per sample: sphere area divided by number of samples
  protected val volumePerSample: Double = 4 * math.Pi / samples.size

  // Runs only after the vals above, so a mismatch is reported after samples are built.
  require(occlusion.numberOfPoints == mesh.pointSet.numberOfPoints, "Occlusion information does not match the number of points in the provided mesh.")

  /**
    * simulates the transfer
    */
  def simulate(): Transfer
}
