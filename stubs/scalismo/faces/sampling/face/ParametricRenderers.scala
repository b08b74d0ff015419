// Stand-in for scalismo-faces scalismo.faces.sampling.face renderer traits: images, meshes and landmarks
// as functions of the RenderParameter.
package scalismo.faces.sampling.face

import scalismo.faces.image.PixelImage
import scalismo.faces.landmarks.TLMSLandmark2D
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.parameters.RenderParameter

trait ParametricImageRenderer[A] {
  def renderImage(param: RenderParameter): PixelImage[A]
}

trait ParametricModel {
  def instance(parameters: RenderParameter): VertexColorMesh3D
}

trait ParametricLandmarksRenderer {
  def renderLandmark(lmId: String, parameter: RenderParameter): Option[TLMSLandmark2D]
  def hasLandmarkId(lmId: String): Boolean
  def allLandmarkIds: IndexedSeq[String]
}
