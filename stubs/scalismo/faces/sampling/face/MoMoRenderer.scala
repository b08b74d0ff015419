// Stand-in for scalismo-faces scalismo.faces.sampling.face.MoMoRenderer: renders a MoMo instance given by the
// RenderParameter (image, posed mesh, mask, landmark positions in pixels); cached(n) memoizes the results.
package scalismo.faces.sampling.face

import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.landmarks.TLMSLandmark2D
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.MoMo
import scalismo.faces.parameters.{ParametricRenderer, RenderParameter}
import scalismo.geometry.Point
import scalismo.mesh.MeshSurfaceProperty
import scalismo.utils.Memoize

trait MoMoRenderer extends ParametricImageRenderer[RGBA] with ParametricLandmarksRenderer with ParametricModel {
  def model: MoMo
  def clearColor: RGBA

  override def instance(parameters: RenderParameter): VertexColorMesh3D = model.instance(parameters.momo.coefficients)

  override def renderImage(parameters: RenderParameter): PixelImage[RGBA] =
    ParametricRenderer.renderParameterVertexColorMesh(parameters, instance(parameters), clearColor)

  /** The instance in eye coordinates (model-view transform applied). */
  def renderMesh(parameters: RenderParameter): VertexColorMesh3D = {
    val m = instance(parameters)
    val t = parameters.modelViewTransform
    m.copy(shape = m.shape.transform(p => t(p)))
  }

  /** 1 where the visible surface has a mask value above 0.5, else 0. */
  def renderMask(parameters: RenderParameter, mask: MeshSurfaceProperty[Double]): PixelImage[Int] =
    ParametricRenderer.renderPropertyImage(parameters, instance(parameters).shape, mask).map(v => if (v.exists(_ > 0.5)) 1 else 0)

  /** Image position (pixels) of the landmark's model point; no occlusion test. */
  override def renderLandmark(lmId: String, parameter: RenderParameter): Option[TLMSLandmark2D] =
    model.landmarkPointId(lmId).map { id =>
      val p = parameter.renderTransform(instance(parameter).shape.position.atPoint(id))
      TLMSLandmark2D(lmId, Point(p.x, p.y), visible = true)
    }

  override def hasLandmarkId(lmId: String): Boolean = model.landmarkPointId(lmId).isDefined

  override def allLandmarkIds: IndexedSeq[String] = model.landmarks.keys.toIndexedSeq.sorted

  /** LRU caches of the given size for images, meshes, masks, landmarks and instances (all of them render the cached instance). */
  def cached(cacheSize: Int): MoMoRenderer = {
    val self = this
    new MoMoRenderer {
      override def model: MoMo = self.model
      override def clearColor: RGBA = self.clearColor
      private val images = Memoize((p: RenderParameter) => super.renderImage(p), cacheSize)
      private val meshes = Memoize((p: RenderParameter) => super.renderMesh(p), cacheSize)
      private val masks = Memoize((super.renderMask _).tupled, cacheSize)
      private val instances = Memoize((p: RenderParameter) => self.instance(p), cacheSize)
      private val lms = Memoize((super.renderLandmark _).tupled, cacheSize * math.max(1, allLandmarkIds.length))
      override def instance(parameters: RenderParameter): VertexColorMesh3D = instances(parameters)
      override def renderImage(parameters: RenderParameter): PixelImage[RGBA] = images(parameters)
      override def renderMesh(parameters: RenderParameter): VertexColorMesh3D = meshes(parameters)
      override def renderMask(parameters: RenderParameter, mask: MeshSurfaceProperty[Double]): PixelImage[Int] = masks((parameters, mask))
      override def renderLandmark(lmId: String, parameter: RenderParameter): Option[TLMSLandmark2D] = lms((lmId, parameter))
    }
  }
}

object MoMoRenderer {
  def apply(model: MoMo, clearColor: RGBA = RGBA.BlackTransparent): MoMoRenderer = new Plain(model, clearColor)
  private class Plain(val model: MoMo, val clearColor: RGBA) extends MoMoRenderer
}
