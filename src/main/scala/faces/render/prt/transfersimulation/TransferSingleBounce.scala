package faces.render.prt.transfersimulation

import breeze.linalg._
import scalismo.mesh._

import scala.collection.mutable.ArrayBuffer

/**
  * Trait that indicates that the given transfer supports representing transferred incident light,
  * that is, this transfer only covers a single bounce.
  *
  * This trait is normally automatically added to the transfer by using the TransferSimulatorSingleBounce.
  */
trait TransferSingleBounce extends Transfer {

  /**
    * A representation of light represented in a reference frame local to a vertex
    */
  type TIncidentLight = SurfacePointProperty[DenseVector[Double]]

  /**
    * Transfers light represented in a local reference frame, where z is parallel to the vertex normal,
    * This means that the vertex normal always has the direction `(0, 0, 1)^T` in the given light.
    * The light must be in the same space as the mesh, and the SH basis for the light and the transfer must be identical.
    */
  def transferLocalLight(light: SurfacePointProperty[DenseVector[Double]]): TIncidentLight = {
    val transfer = surfacePointProperty
    // The output uses the light's triangulation and interpolator. It is indexed by the light's
    // point count, so the transfer needs at least that many points.
    new SurfacePointProperty(light.triangulation,
      // for all vertices
      ArrayBuffer.tabulate(light.pointData.size) { i =>
        // use as many bands as possible
        if (shComponentsIn != light.pointData(i).length) {
          // partial transfer
          val minShComponents = scala.math.min(shComponentsIn, light.pointData(i).length)
          // Uses only the leading columns both sides share. A transfer taking 9 components with
          // 4-component light uses columns 0 to 3. Extra light coefficients are ignored.
          transfer.pointData(i)(::, 0 until minShComponents) * light.pointData(i)(0 until minShComponents)
        } else {
          // full transfer
          transfer.pointData(i) * light.pointData(i)
        }
      }
    )(light.interpolator)
  }
}
