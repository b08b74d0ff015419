// Stand-in for scalismo-faces scalismo.faces.render.TriangleRenderer: a plain z-buffer rasteriser. The PointShader
// maps model points to normalised device coordinates (x, y in [-1, 1], nearer = smaller z, z in [-1, 1] or the
// triangle is dropped); a screen transform maps those to pixels. Pixel (x, y) is sampled at its centre
// (x + 0.5, y + 0.5); inside, z is interpolated linearly in screen space, the world barycentric coordinates
// perspective-correctly (weights / w), and the result goes to buffer.update(x, y, z, value).
package scalismo.faces.render

import scalismo.faces.image.PixelImage
import scalismo.faces.parameters.ImageSize
import scalismo.geometry.{Point, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId, TriangleMesh3D}

/** Model point -> normalised device coordinates. */
trait PointShader {
  def apply(p: Point[_3D]): Point[_3D]
  /** Homogeneous w of the projection at p (eye depth for a perspective camera), for perspective-correct interpolation. */
  private[faces] def w(p: Point[_3D]): Double = 1.0
}

object TriangleRenderer {
  /** The surface point seen in pixel (x, y); ccwWinding: counter-clockwise in device coordinates (y up). */
  case class TriangleFragment(triangleId: TriangleId, worldBCC: BarycentricCoordinates, x: Int, y: Int, z: Double, ccwWinding: Boolean)

  def renderMesh[A](mesh: TriangleMesh3D, pointShader: PointShader, pixelShader: PixelShader[A], buffer: RenderBuffer[A]): RenderBuffer[A] =
    renderMesh(mesh, _ => true, pointShader, ImageSize(buffer.width, buffer.height).screenTransform, pixelShader, buffer)

  def renderMesh[A](mesh: TriangleMesh3D, triangleFilter: TriangleId => Boolean, pointShader: PointShader,
                    screenTransform: InvertibleTransform3D, pixelShader: PixelShader[A], buffer: RenderBuffer[A]): RenderBuffer[A] = {
    rasterize(mesh, triangleFilter, pointShader, screenTransform, buffer.width, buffer.height) { f =>
      buffer.update(f.x, f.y, f.z, pixelShader(f.triangleId, f.worldBCC, Point(f.x + 0.5, f.y + 0.5, f.z)))
    }
    buffer
  }

  def renderCorrespondence(mesh: TriangleMesh3D, pointShader: PointShader,
                           buffer: RenderBuffer[Option[TriangleFragment]]): RenderBuffer[Option[TriangleFragment]] = {
    rasterize(mesh, _ => true, pointShader, ImageSize(buffer.width, buffer.height).screenTransform, buffer.width, buffer.height) { f =>
      buffer.update(f.x, f.y, f.z, Some(f))
    }
    buffer
  }

  def renderProperty[A](mesh: TriangleMesh3D, pointShader: PointShader, property: MeshSurfaceProperty[A],
                        buffer: RenderBuffer[Option[A]]): RenderBuffer[Option[A]] =
    renderMesh[Option[A]](mesh, pointShader, new PixelShader[Option[A]] {
      def apply(t: TriangleId, b: BarycentricCoordinates, s: Point[_3D]): Option[A] = Some(property(t, b))
    }, buffer)

  def renderPropertyImage[A](mesh: TriangleMesh3D, pointShader: PointShader, property: MeshSurfaceProperty[A],
                             width: Int, height: Int): PixelImage[Option[A]] =
    renderProperty(mesh, pointShader, property, ZBuffer[Option[A]](width, height, None)).toImage

  /** Calls emit for every covered pixel centre of every kept triangle (all depths, in triangle order). */
  private def rasterize(mesh: TriangleMesh3D, triangleFilter: TriangleId => Boolean, pointShader: PointShader,
                        screenTransform: InvertibleTransform3D, width: Int, height: Int)(emit: TriangleFragment => Unit): Unit = {
    val ndc = mesh.points.map(p => pointShader(p)).toArray
    val invW = mesh.points.map(p => 1.0 / pointShader.w(p)).toArray
    val screen = ndc.map(p => screenTransform(p))
    // cross(v - u, p - u), computed in one vertex order per edge so neighbours sharing it leave no gaps
    def edge(u: Int, v: Int, px: Double, py: Double): Double =
      if (u > v) -edge(v, u, px, py)
      else (screen(v).x - screen(u).x) * (py - screen(u).y) - (screen(v).y - screen(u).y) * (px - screen(u).x)
    for ((tri, i) <- mesh.triangulation.triangles.iterator.zipWithIndex if triangleFilter(TriangleId(i))) {
      val ids = Array(tri.ptId1.id, tri.ptId2.id, tri.ptId3.id)
      val (a, b, c) = (screen(ids(0)), screen(ids(1)), screen(ids(2)))
      val visible = ids.forall(k => invW(k) > 0 && ndc(k).z >= -1 && ndc(k).z <= 1)
      val area = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)
      if (visible && math.abs(area) > 1e-12) {
        val (na, nb, nc) = (ndc(ids(0)), ndc(ids(1)), ndc(ids(2)))
        val ccw = (nb.x - na.x) * (nc.y - na.y) - (nb.y - na.y) * (nc.x - na.x) > 0
        val x0 = math.max(0, math.floor(math.min(a.x, math.min(b.x, c.x))).toInt)
        val x1 = math.min(width - 1, math.ceil(math.max(a.x, math.max(b.x, c.x))).toInt)
        val y0 = math.max(0, math.floor(math.min(a.y, math.min(b.y, c.y))).toInt)
        val y1 = math.min(height - 1, math.ceil(math.max(a.y, math.max(b.y, c.y))).toInt)
        for (y <- y0 to y1; x <- x0 to x1) {
          val (e0, e1, e2) = (edge(ids(1), ids(2), x + 0.5, y + 0.5), edge(ids(2), ids(0), x + 0.5, y + 0.5), edge(ids(0), ids(1), x + 0.5, y + 0.5))
          val sum = e0 + e1 + e2
          val (l0, l1, l2) = (e0 / sum, e1 / sum, e2 / sum)
          if (l0 >= 0 && l1 >= 0 && l2 >= 0) {
            val z = l0 * a.z + l1 * b.z + l2 * c.z
            val (w0, w1, w2) = (l0 * invW(ids(0)), l1 * invW(ids(1)), l2 * invW(ids(2)))
            val s = w0 + w1 + w2
            emit(TriangleFragment(TriangleId(i), BarycentricCoordinates(w0 / s, w1 / s, w2 / s), x, y, z, ccw))
          }
        }
      }
    }
  }
}
