// Stand-in for scalismo-faces scalismo.faces.parameters.ParametricRenderer: renders meshes and surface properties with
// a RenderParameter (z-buffer, parameter's image size, point and pixel shaders).
package scalismo.faces.parameters

import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.mesh.{ColorNormalMesh3D, VertexColorMesh3D}
import scalismo.faces.render.{PixelShader, TriangleRenderer, ZBuffer}
import scalismo.mesh.{MeshSurfaceProperty, TriangleMesh3D}

object ParametricRenderer {
  def renderParameterVertexColorMesh(p: RenderParameter, mesh: VertexColorMesh3D, clearColor: RGBA = RGBA.BlackTransparent): PixelImage[RGBA] =
    render(p, mesh.shape, p.pixelShader(mesh), clearColor)

  def renderParameterMesh(p: RenderParameter, mesh: ColorNormalMesh3D, clearColor: RGBA = RGBA.BlackTransparent): PixelImage[RGBA] =
    render(p, mesh.shape, p.pixelShader(mesh), clearColor)

  /** The property's value where the surface is seen, None elsewhere. */
  def renderPropertyImage[A](p: RenderParameter, mesh: TriangleMesh3D, prop: MeshSurfaceProperty[A]): PixelImage[Option[A]] =
    TriangleRenderer.renderPropertyImage(mesh, p.pointShader, prop, p.imageSize.width, p.imageSize.height)

  /** Curried form: renderPropertyImage(p)(mesh, prop). */
  def renderPropertyImage(p: RenderParameter): PropertyRenderer = new PropertyRenderer(p)

  class PropertyRenderer(p: RenderParameter) {
    def apply[A](mesh: TriangleMesh3D, prop: MeshSurfaceProperty[A]): PixelImage[Option[A]] = renderPropertyImage(p, mesh, prop)
  }

  private def render(p: RenderParameter, mesh: TriangleMesh3D, shader: PixelShader[RGBA], clearColor: RGBA): PixelImage[RGBA] =
    TriangleRenderer.renderMesh(mesh, p.pointShader, shader, ZBuffer(p.imageSize.width, p.imageSize.height, clearColor)).toImage
}
