// Stand-in for scalismo-faces scalismo.faces.mesh: coloured meshes (VertexColorMesh3D, ColorNormalMesh3D,
// OptionalColorNormalMesh3D, TexturedMesh3D).
package scalismo.faces.mesh

import scalismo.faces.color.RGBA
import scalismo.geometry.{Vector, _3D}
import scalismo.mesh.{MeshSurfaceProperty, SurfacePointProperty, TriangleMesh3D}

case class VertexColorMesh3D(shape: TriangleMesh3D, color: SurfacePointProperty[RGBA])

case class ColorNormalMesh3D(shape: TriangleMesh3D, color: MeshSurfaceProperty[RGBA], normals: MeshSurfaceProperty[Vector[_3D]])

object ColorNormalMesh3D {
  /** Vertex colours with the shape's vertex normals. */
  def apply(mesh: VertexColorMesh3D): ColorNormalMesh3D = ColorNormalMesh3D(mesh.shape, mesh.color, mesh.shape.vertexNormals)
}

class OptionalColorNormalMesh3D(val shape: TriangleMesh3D, val color: Option[MeshSurfaceProperty[RGBA]], val normals: Option[MeshSurfaceProperty[Vector[_3D]]]) {
  /** Some when colour and normals are both present. */
  def colorNormalMesh3D: Option[ColorNormalMesh3D] = for (c <- color; n <- normals) yield ColorNormalMesh3D(shape, c, n)
}

case class TexturedMesh3D(shape: TriangleMesh3D, texture: TextureMappedProperty[RGBA])
