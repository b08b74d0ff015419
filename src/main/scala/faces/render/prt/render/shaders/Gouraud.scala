package faces.render.prt.render.shaders

import scalismo.faces.render.PixelShader
import scalismo.geometry.{Point, _3D}
import scalismo.mesh.{BarycentricCoordinates, TriangleId, TriangleList}
import scalismo.numerics.ValueInterpolator

import scala.language.implicitConversions

object Gouraud {

  /**
    * Base implementation of Gouraud-style shading, sometimes called color interpolation.
    *
    * We use a pixel shader, and sample it only at the triangle vertex points, and then the usual interpolation scheme.
    */
  def apply[A](triangulation: TriangleList, pixelShader: PixelShader[A])(implicit interpolator: ValueInterpolator[A]): PixelShader[A] = {
    new PixelShader[A] {
      // Evaluated once, when the shader is built: three samples per triangle, at its corners. The
      // screen point passed is always the origin, so any screen-dependent output of the wrapped
      // shader is lost.
      private val data = triangulation.triangleIds.map { t =>
        (
          pixelShader(t, BarycentricCoordinates.v0, Point(0.0, 0.0, 0.0)),
          pixelShader(t, BarycentricCoordinates.v1, Point(0.0, 0.0, 0.0)),
          pixelShader(t, BarycentricCoordinates.v2, Point(0.0, 0.0, 0.0))
        )
      }

      // screenCoordinates is ignored; only the barycentric weights blend the corner values.
      override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): A = {
        // Looks up by position, so a triangle's id must equal its index in triangleIds.
        val (a, b, c) = data(triangleId.id)
        worldBCC.interpolateProperty(a, b, c)
      }
    }
  }

  implicit class GouraudExtension[A](pixelShader: PixelShader[A])(implicit interpolator: ValueInterpolator[A]) {

    /**
      * view the pixel shader object as a gouraud shader
      * @param triangulation Mesh triangulation
      * @return Gouraud interpolating pixel shader object
      */
    def asGouraud(triangulation: TriangleList): PixelShader[A] = Gouraud(triangulation, pixelShader)
  }
}
