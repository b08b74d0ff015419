package faces.render.prt.transfersimulation

import breeze.linalg.DenseMatrix
import scalismo.mesh.TriangleMesh3D

/**
  * Simulate single bounce transfer.
  * This operates in local object space, therefore the object can be transformed, but e.g. the light
  * must be passed in object space.
  */
case class TransferSimulatorSingleBounce(mesh: TriangleMesh3D, occlusion: OcclusionInformation, shBands: Int)
  extends TransferSimulator {

  override def simulate(): Transfer with TransferSingleBounce = {
    Transfer.singleBounceTransfer(mesh.triangulation, shadowPass())
  }

  private def shadowPass(): TransferMatrices = {

    // Computed once and shared by all parallel vertex tasks. Each is an n×n matrix for n SH
    // coefficients per sample.
    val outerSHProducts = samplesSh.map(s => s * s.t)

    for (i <- mesh.triangulation.pointIds.par) yield {

      var transfer: DenseMatrix[Double] = emptyMatrix

      val raycasts = occlusion.atPoint(i.id)

      // for each sample of the current vertex
      for (j <- 0 until samples.length) {

        // sample not occluded?
        if (raycasts(j).isEmpty) {
          // Occluded samples add nothing. A vertex with every sample blocked keeps emptyMatrix
          // times volumePerSample.
          transfer += outerSHProducts(j)
        }

      }

      transfer * volumePerSample
    }
  }.toIndexedSeq

}
