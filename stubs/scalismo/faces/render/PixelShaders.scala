// Stand-in for scalismo-faces scalismo.faces.render shaders: PixelShader (colour of a surface point), BRDF, and the
// library shaders in PixelShaders (Lambert, Blinn-Phong specular; Blinn-Phong and Cook-Torrance BRDFs).
// Directions point away from the surface (towards the light / the eye).
package scalismo.faces.render

import scalismo.faces.color.{ColorSpaceOperations, RGB, RGBA}
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId}

trait PixelShader[A] { self =>
  def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): A

  /** Sum of both shaders' values. */
  def +(other: PixelShader[A])(implicit ops: ColorSpaceOperations[A]): PixelShader[A] = new PixelShader[A] {
    def apply(t: TriangleId, b: BarycentricCoordinates, s: Point[_3D]): A = ops.add(self(t, b, s), other(t, b, s))
  }
}

/** Reflectance for a light and a view direction. */
trait BRDF[A] {
  def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): A
}

object PixelShaders {
  private def halfway(l: Vector[_3D], v: Vector[_3D]): Vector[_3D] = (l.normalize + v.normalize).normalize

  /** albedo * (ambient + diffuse * max(0, n.l)), albedo's alpha. */
  class LambertShader(albedo: MeshSurfaceProperty[RGBA], ambient: RGB, diffuse: RGB, lightDirection: Vector[_3D],
                      normals: MeshSurfaceProperty[Vector[_3D]]) extends PixelShader[RGBA] {
    private val l = lightDirection.normalize
    def apply(t: TriangleId, b: BarycentricCoordinates, s: Point[_3D]): RGBA = {
      val a = albedo(t, b)
      val light = ambient + diffuse * math.max(0.0, normals(t, b).normalize dot l)
      RGBA(a.r * light.r, a.g * light.g, a.b * light.b, a.a)
    }
  }

  /** specularColor * max(0, n.h)^specularExponent, opaque; positions, normals, eye and light in one frame. */
  case class BlinnPhongSpecularShader(specularColor: RGB, lightDirection: Vector[_3D], positions: MeshSurfaceProperty[Point[_3D]],
                                      normals: MeshSurfaceProperty[Vector[_3D]], eyePosition: Point[_3D], specularExponent: Double)
    extends PixelShader[RGBA] {
    def apply(t: TriangleId, b: BarycentricCoordinates, s: Point[_3D]): RGBA = {
      val h = halfway(lightDirection, eyePosition - positions(t, b))
      RGBA(specularColor * math.pow(math.max(0.0, normals(t, b).normalize dot h), specularExponent), 1.0)
    }
  }

  object BlinnPhongSpecularShader {
    /** max(0, n.h)^specularExponent. */
    class BlinnPhongBRDF(specularExponent: Double, normal: Vector[_3D]) extends BRDF[Double] {
      def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double =
        math.pow(math.max(0.0, normal.normalize dot halfway(lightDirection, viewDirection)), specularExponent)
    }
  }

  object CookTorranceSpecularShader {
    /** D F G / (4 n.l n.v): Beckmann D with roughness `specularity`, Schlick F with F0 = fresnel, Cook-Torrance G. */
    class CookTorranceBRDF(fresnel: Double, specularity: Double, normal: Vector[_3D]) extends BRDF[Double] {
      def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double = {
        val (n, l, v) = (normal.normalize, lightDirection.normalize, viewDirection.normalize)
        val h = halfway(l, v)
        val (nl, nv, nh, vh) = (n dot l, n dot v, n dot h, v dot h)
        if (nl <= 0 || nv <= 0 || nh <= 0) 0.0
        else {
          val m2 = specularity * specularity
          val d = math.exp((nh * nh - 1) / (m2 * nh * nh)) / (math.Pi * m2 * nh * nh * nh * nh)
          val f = fresnel + (1 - fresnel) * math.pow(1 - vh, 5)
          val g = math.min(1.0, math.min(2 * nh * nv / vh, 2 * nh * nl / vh))
          d * f * g / (4 * nl * nv)
        }
      }
    }
  }
}
