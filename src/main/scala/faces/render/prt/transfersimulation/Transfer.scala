package faces.render.prt.transfersimulation

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.render.prt.utils.Interpolators.DenseMatrixInterpolator
import faces.render.prt.utils.Interpolators.DenseVectorInterpolator
import scalismo.mesh.{BarycentricCoordinates, SurfacePointProperty, TriangleId, TriangleList}

/**
  * stores transfer information and provides sampling and evaluation of them
  *
  * @param surfacePointProperty mapping from surface points to transfer matrices
  */
abstract class Transfer private[transfersimulation](val surfacePointProperty: SurfacePointProperty[DenseMatrix[Double]]) {

  /**
   * All matrices are assumed to share the first one's shape; empty point data throws here.
   */
  val shComponentsIn: Int = surfacePointProperty.pointData.head.cols
  val shComponentsOut: Int = surfacePointProperty.pointData.head.rows

  /**
   * Components are squared band counts, so 16 columns give 4 bands; a non-square count truncates.
   */
  val shBandsIn: Int = math.sqrt(shComponentsIn).toInt
  val shBandsOut: Int = math.sqrt(shComponentsOut).toInt

  /**
    * returns interpolated transfer matrix at specified point
    */
  def apply(triangleId: TriangleId, bcc: BarycentricCoordinates): DenseMatrix[Double] =
    surfacePointProperty(triangleId, bcc)

  /**
    * projects incidence radiance using transfer and returns new surface signal
    */
  def apply(light: DenseVector[Double]): SurfacePointProperty[DenseVector[Double]] =
    this.transferLight(light)

  /**
    * projects incidence radiance using transfer and returns new surface signal
    * (same as apply but with explicit method name)
    */
  def transferLight(light: DenseVector[Double]): SurfacePointProperty[DenseVector[Double]] = {
    // On a length mismatch, only the first min(columns, light length) coefficients take part. A
    // 9-column transfer with 16-coefficient light ignores the light's higher bands, and a shorter
    // light drops the trailing columns.
    if (shComponentsIn != light.length) {
      val minShComponents = math.min(shComponentsIn, light.length)
      surfacePointProperty.mapPoints(_ (::, 0 until minShComponents) * light(0 until minShComponents))
    }
    else surfacePointProperty.mapPoints(_ * light)
  }
}

/**
  * companion object for [[Transfer]] class
  */
object Transfer {
  def apply(triangulation: TriangleList, transferMatrices: IndexedSeq[DenseMatrix[Double]]): Transfer = {
    Transfer(SurfacePointProperty(triangulation, transferMatrices))
  }

  def apply(surfacePointProperty: SurfacePointProperty[DenseMatrix[Double]]): Transfer =
    new ObjectSpaceTransfer(surfacePointProperty)

  def singleBounceTransfer(triangulation: TriangleList, transferMatrices: IndexedSeq[DenseMatrix[Double]]): Transfer with TransferSingleBounce = {
    singleBounceTransfer(SurfacePointProperty(triangulation, transferMatrices))
  }

  def singleBounceTransfer(surfacePointProperty: SurfacePointProperty[DenseMatrix[Double]]): Transfer with TransferSingleBounce =
    new ObjectSpaceTransfer(surfacePointProperty) with TransferSingleBounce

  /**
   * The implicit conversion always builds a plain object-space transfer, so any single-bounce
   * marker is not carried over.
   */
  implicit def fromPointProperty(surfacePointProperty: SurfacePointProperty[DenseMatrix[Double]]): Transfer =
    Transfer(surfacePointProperty)

  implicit def toSurfacePointProperty(transfer: Transfer):
  SurfacePointProperty[DenseMatrix[Double]] = transfer.surfacePointProperty
}
