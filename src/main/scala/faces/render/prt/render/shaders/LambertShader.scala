/*
 * Shades mesh fragments with spherical-harmonic lighting for Lambert-style surfaces, either grey
 * or per colour channel. The two factory overloads choose between a shader lit by one global
 * coefficient vector and one lit by light stored per surface point. Both case classes combine
 * transfer and light into incident light once, at construction, and pass it to the shared
 * template. The template's per-fragment method joins that light with the BRDF turned toward the
 * surface normal.
 */
package faces.render.prt.render.shaders

import breeze.linalg.DenseVector
import faces.render.prt.numerics.SH
import faces.render.prt._
import faces.render.prt.transfersimulation.{Transfer, TransferSingleBounce}
import scalismo.faces.color.RGBA
import scalismo.faces.render.PixelShader
import scalismo.geometry._
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, SurfacePointProperty, TriangleId}

object LambertShader {

  def apply(transfer: GreyOrRGB[Transfer],
            light: GreyOrRGB[DenseVector[Double]],
            brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]],
            normals: MeshSurfaceProperty[Vector[_3D]]): GlobalLightShader = {
    new GlobalLightShader(transfer, light, brdf, normals)
  }

  /**
   * The transfer must also support a single bounce, and the light is given per surface point.
   */
  def apply(transfer: GreyOrRGB[Transfer with TransferSingleBounce],
            localLight: GreyOrRGB[SurfacePointProperty[DenseVector[Double]]],
            brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]],
            normals: MeshSurfaceProperty[Vector[_3D]]): LocalLightShader = {
    new LocalLightShader(transfer, localLight, brdf, normals)
  }

  case class GlobalLightShader(transfer: GreyOrRGB[Transfer],
                               light: GreyOrRGB[DenseVector[Double]],
                               brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]],
                               normals: MeshSurfaceProperty[Vector[_3D]])
    extends LambertTemplate(transferLight(transfer, light))

  /**
   * The incident light comes from transferLocalLight here and not from transferLight, and the
   * template keeps it for every later fragment.
   */
  case class LocalLightShader(transfer: GreyOrRGB[Transfer with TransferSingleBounce],
                              localLight: GreyOrRGB[SurfacePointProperty[DenseVector[Double]]],
                              brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]],
                              normals: MeshSurfaceProperty[Vector[_3D]])
    extends LambertTemplate(transferLocalLight(transfer, localLight))

  /**
   * The number of bands is read once from the BRDF at triangle 0, first vertex, so every BRDF
   * sample should have that same length.
   */
  sealed abstract class LambertTemplate(incidentLight: GreyOrRGB[TIncidentLight]) extends PixelShader[RGBA] {
    /** BRDF map */
    protected val brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]]

    /** both normals and samples need to be on the same mesh */
    protected val normals: MeshSurfaceProperty[Vector[_3D]]

    /** number of SH bands required to represent the brdf */
    private val brdfSHBands = getShBands(brdf.mapChannels { _.apply(TriangleId(0), BarycentricCoordinates.v0) })

    /**
     * The result depends only on the triangle and its barycentric coordinates; screenCoordinates
     * is not read.
     */
    override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
      // SH of the surface normal
      val normalSh = SH.project(normals(triangleId, worldBCC), brdfSHBands)

      // incident light at the fragment
      val fragmentIncidentLight = incidentLight.mapChannels { _ (triangleId, worldBCC) }

      // SH rotated BRDF
      val fragmentRotatedBrdf = brdf.mapChannels { b =>
        // The element-wise product needs the BRDF vector and the normal projection to have equal
        // lengths.
        b(triangleId, worldBCC) *:* normalSh
      }

      convolveLight(fragmentIncidentLight, fragmentRotatedBrdf)
    }

  }

}
