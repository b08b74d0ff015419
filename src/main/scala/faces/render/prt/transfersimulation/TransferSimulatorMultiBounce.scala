package faces.render.prt.transfersimulation

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.render.prt.geometry.Ray
import scalismo.geometry._
import scalismo.mesh.{BarycentricCoordinates, TriangleId}

/**
  * Simulate transfer with support for multiple bounces of light.
  *
  * This class will only work in object-local space. That is, the object can be tranformed, but the
  * light must be passed in object space.
  *
  */
abstract class TransferSimulatorMultiBounce extends TransferSimulator {

  /**
    * Number of light bounces during the simulation, at least 1
    */
  val bounces: Int

  /**
   * Values of bounces below 1 are raised to 1, so the direct-light pass is always included.
   */
  private def nBounces = bounces max 1

  override def simulate(): Transfer = {
    val allBounces = simulateBounces.take(nBounces).toIndexedSeq
    sumTransfer(allBounces)
  }

  /**
    * Computes the transfer separately for each bounce of light
    * @return Sequence of transfer objects. The ith object in the sequence represents the transfer
    *         caused by the ith bounce of light.
    *         The first object in the sequence (index 0) contains the summed transfers of all light bounces.
    */
  def simulateAll(): IndexedSeq[Transfer] = {
    val allBounces = simulateBounces.take(nBounces).toIndexedSeq
    val summedBounces = sumTransfer(allBounces)
    // Prepends the sum, so 3 bounces give 4 entries: the sum, then bounces 1, 2 and 3.
    allBounces.+:(summedBounces)
  }

  protected def simulateBounces: Iterator[Transfer] = {
    val firstBounce = new TransferSimulatorSingleBounce(mesh, occlusion, shBands).simulate()
    // Lazy: each later bounce is computed only when taken and reflects the light of the bounce
    // before it. The iterator is infinite, so take(nBounces) always yields at least one element.
    Iterator.iterate[Transfer](firstBounce)(previousTransfer => bouncePass(previousTransfer))
  }

  protected def getBRDF(triangleId: TriangleId, bcc: BarycentricCoordinates, sample: Vector[_3D]): DenseVector[Double]

  private def bouncePass(previousTransfer: Transfer): Transfer = {
    val coefficients = for (i <- mesh.triangulation.pointIds.par) yield {
      val vertex = mesh.position(i)
      val raycasts = occlusion.atPoint(i.id)

      var transfer: DenseMatrix[Double] = emptyMatrix

      var j = 0
      // for each sample of the current vertex
      while (j < samples.length) {

        // Only samples whose ray hits the mesh pick up reflected light here. Unoccluded samples
        // were counted in the first bounce.
        if (raycasts(j).isDefined) {
          val (triangleId, d) = raycasts(j).get

          val sample = samples(j)
          val sampleSh = samplesSh(j)

          val bcc = getBarycentricCoordinates(triangleId, d, vertex, sample)
          val brdf = getBRDF(triangleId, bcc, sample)
          if (brdf(0) >= 1.0) println(brdf)

          // reflected light of previous bounce (with BRDF)
          transfer += sampleSh * (brdf.t * previousTransfer(triangleId, bcc))
        }

        j = j + 1
      }

      transfer * volumePerSample
    }

    Transfer(mesh.triangulation, coefficients.toIndexedSeq)
  }

  private def getBarycentricCoordinates(triangleId: TriangleId, t: Double, vertex: Point[_3D], sample: Vector[_3D]): BarycentricCoordinates = {
    val triangle = mesh.triangulation.triangle(triangleId)
    val v1 = mesh.position.atPoint(triangle.ptId1)
    val v2 = mesh.position.atPoint(triangle.ptId2)
    val v3 = mesh.position.atPoint(triangle.ptId3)

    // Point at distance t along the sample ray from the vertex. Its barycentric coordinates
    // interpolate the previous transfer over the hit triangle.
    val pos = Ray(vertex, sample)(t)

    BarycentricCoordinates.pointInTriangle3D(pos, v1, v2, v3)
  }

  private def sumTransfer(data: IndexedSeq[Transfer]): Transfer = {
    // A single bounce is returned unchanged, with no summing pass.
    if (data.size == 1) {
      data.head
    } else {
      // sum color channels independently by summing their matrices
      val summedTransfer = data.map(_.surfacePointProperty.pointData) // Transfer -> Color channels -> Transfer Matrices per Point
        .transpose // Color channels -> Transfer Matrices per Point
        .map(_.fold(emptyMatrix)(_ + _)) // -> Summed Transfer Matrices per Point
      Transfer(triangulation, summedTransfer)
    }
  }

}
