package faces.apps.prt.shaders

import scalismo.faces.color.RGBA
import scalismo.faces.render.PixelShader
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId}

/** Rim shader: the colour (alpha included) weighted by f = 1 - |n·v|, 0 where the surface faces the eye, 1 at the silhouette. */
case class SimpleFresnel(color: MeshSurfaceProperty[RGBA], normals: MeshSurfaceProperty[Vector[_3D]], viewDirections: MeshSurfaceProperty[Vector[_3D]]) extends PixelShader[RGBA] {
  override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
    val cos = normals(triangleId, worldBCC).normalize.dot(viewDirections(triangleId, worldBCC).normalize)
    val f = math.min(math.max(1.0 - math.abs(cos), 0.0), 1.0)
    val c = color(triangleId, worldBCC)
    RGBA(c.r * f, c.g * f, c.b * f, c.a * f)
  }
}
