// Stand-in for scalismo-faces scalismo.faces.mesh: TextureMappedProperty (surface values read from a texture
// image through a texture mapping) and VertexPropertyPerTriangle (indexed per-corner values, blended inside triangles).
// The texture mapping gives texture pixel coordinates: x to the right, y down, pixel (i, j) covers [i, i+1) x [j, j+1).
package scalismo.faces.mesh

import scalismo.faces.color.ColorBlender
import scalismo.faces.image.{ImageBuffer, PixelImage, PixelImageDomain}
import scalismo.geometry.{Point, _2D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId, TriangleList}

class TextureMappedProperty[A](val triangulation: TriangleList, val textureMapping: MeshSurfaceProperty[Point[_2D]], val texture: PixelImage[A])
  extends MeshSurfaceProperty[A] {
  /** The texel under the mapped point (coordinates clamped to the texture). */
  override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A = {
    val p = textureMapping(triangleId, bcc)
    texture(math.max(0, math.min(texture.width - 1, math.floor(p.x).toInt)), math.max(0, math.min(texture.height - 1, math.floor(p.y).toInt)))
  }
  override def map[B](f: A => B): TextureMappedProperty[B] = new TextureMappedProperty[B](triangulation, textureMapping, texture.map(f))
}

object TextureMappedProperty {
  def apply[A](triangulation: TriangleList, textureMapping: MeshSurfaceProperty[Point[_2D]], texture: PixelImage[A]): TextureMappedProperty[A] =
    new TextureMappedProperty[A](triangulation, textureMapping, texture)

  /** Bakes `property` into a texture of `textureDomain`'s size: every texel whose centre lies in a mapped triangle
    * gets the property there; other texels get `default`. */
  def fromSurfaceProperty[A](property: MeshSurfaceProperty[A], textureMapping: MeshSurfaceProperty[Point[_2D]], textureDomain: PixelImageDomain, default: A): TextureMappedProperty[A] = {
    val buffer = ImageBuffer.makeConstantBuffer(textureDomain.width, textureDomain.height, default)
    for (tid <- property.triangulation.triangleIds) {
      val Seq(a, b, c) = Seq(BarycentricCoordinates.v0, BarycentricCoordinates.v1, BarycentricCoordinates.v2).map(textureMapping(tid, _))
      val det = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)
      if (det != 0.0) {
        val xs = Seq(a.x, b.x, c.x); val ys = Seq(a.y, b.y, c.y)
        for (x <- math.max(0, math.floor(xs.min).toInt) to math.min(textureDomain.width - 1, math.ceil(xs.max).toInt);
             y <- math.max(0, math.floor(ys.min).toInt) to math.min(textureDomain.height - 1, math.ceil(ys.max).toInt)) {
          val (px, py) = (x + 0.5, y + 0.5)
          val l1 = ((px - a.x) * (c.y - a.y) - (c.x - a.x) * (py - a.y)) / det
          val l2 = ((b.x - a.x) * (py - a.y) - (px - a.x) * (b.y - a.y)) / det
          if (l1 >= 0 && l2 >= 0 && l1 + l2 <= 1) buffer(x, y) = property(tid, BarycentricCoordinates(1 - l1 - l2, l1, l2))
        }
      }
    }
    new TextureMappedProperty[A](property.triangulation, textureMapping, buffer.toImage)
  }
}

/** Corner k of triangle t has value vertexData(triangleVertexIndex(t)(k)); blended barycentrically inside. */
class VertexPropertyPerTriangle[A](val triangulation: TriangleList, val triangleVertexIndex: IndexedSeq[IndexedSeq[Int]], val vertexData: IndexedSeq[A])(implicit blender: ColorBlender[A])
  extends MeshSurfaceProperty[A] {
  override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): A = {
    val i = triangleVertexIndex(triangleId.id)
    val bc = bcc.b + bcc.c
    if (bc == 0.0) vertexData(i(0))
    else blender.blend(vertexData(i(0)), blender.blend(vertexData(i(1)), vertexData(i(2)), bcc.b / bc), bcc.a)
  }
}
