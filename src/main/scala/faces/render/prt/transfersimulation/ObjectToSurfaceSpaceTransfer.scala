package faces.render.prt.transfersimulation

import breeze.linalg.DenseMatrix
import faces.render.prt.numerics.SH.SHRotation
import faces.render.prt.utils.Interpolators.DenseMatrixInterpolator
import faces.render.prt.utils.{SurfacePointPropertyExtension, TangentSpace}
import scalismo.mesh.SurfacePointProperty

/**
  * transfer in surface space
  */
case class ObjectToSurfaceSpaceTransfer private(transfer: SurfacePointProperty[DenseMatrix[Double]])
  extends Transfer(transfer)

object ObjectToSurfaceSpaceTransfer {
  /**
    * rotate object-space transfer into surface space and combine them for easy access
    */
  def forTangentSpace(transfer: Transfer, tangentSpace: TangentSpace): ObjectToSurfaceSpaceTransfer = {
    combine(transfer, tangentSpace)
  }

  /**
    * rotate object-space transfer into surface space and combine them for easy access
    */
  def combine(transfer: Transfer, tangentSpace: TangentSpace): ObjectToSurfaceSpaceTransfer = {
    require(transfer.triangulation == tangentSpace.triangulation,
      "Topologies of transfer data and tangent space do not match!")

    // Rows are the squared band count, so 9 rows give 3 bands; an empty transfer fails on head.
    val shBands = math.sqrt(transfer.surfacePointProperty.pointData.head.rows).toInt
        val spp = tangentSpace.combineWith(transfer)(
          (m, t) => new SHRotation(m).fullMatrix(shBands) *  t
        )

    // Re-attach the single-bounce marker, which the combined point property would otherwise lose.
    transfer match {
      case _: TransferSingleBounce => new ObjectToSurfaceSpaceTransfer(spp) with TransferSingleBounce
      case _ => new ObjectToSurfaceSpaceTransfer(spp)
    }
  }

}
