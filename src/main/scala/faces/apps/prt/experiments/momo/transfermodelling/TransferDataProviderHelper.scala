package faces.apps.prt.experiments.momo.transfermodelling

import breeze.linalg.DenseMatrix
import scalismo.mesh.{SurfacePointProperty, TriangleList}
import scalismo.faces.momo.MoMo
import faces.render.prt.utils.Interpolators._

/** Collection of often used methods for implementations of [[TransferDataProvider]].
  *
  * Provides surface point property (per-vertex data) interpolation for discrete transfer data sets.
  *
  */
private[transfermodelling] trait TransferDataProviderHelper {

  // MoMo shape model, requires reference mesh
  val momo: MoMo

  // MoMo reference mesh triangulation
  lazy val triangulation: TriangleList = momo.referenceMesh.triangulation

  /** typical point property interpolation */
  implicit protected def indexedSeq2SurfacePointProperty(data: IndexedSeq[(DenseMatrix[Double])]) =
    // data needs one matrix per triangulation point. Because triangulation is lazy, the momo
    // member is read only when first used, not while this trait is being constructed.
    SurfacePointProperty[DenseMatrix[Double]](triangulation, data)
}
