package faces.render.prt.render.shaders

import breeze.linalg.DenseVector
import faces.render.prt.GreyOrRGB
import faces.render.prt.geometry.VectorUtils
import faces.render.prt.transfersimulation.{Transfer, TransferSingleBounce}
import scalismo.faces.color.RGBA
import scalismo.faces.render.PixelShader
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, SurfacePointProperty, TriangleId}
import faces.render.prt.numerics.SH

/**
  * Glossy surface shader, defined by BRDF.
  *
  * Convolves incident lighting with glossy BRDF around direction of reflected ray, depending on view angle and normal.
  *
  * Use glossy shader to apply a BRDF, using known or simulated PRT:
  * You have a lot of freedom in choosing your interaction (light, brdf, ...) types.
  */

object GlossyShader {

  /** Glossy shading that uses global light transfer and non-local lightsource. */
  def apply(transfer: GreyOrRGB[Transfer],
            light: GreyOrRGB[DenseVector[Double]],
            brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]],
            normals: MeshSurfaceProperty[Vector[_3D]],
            objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]])
  : GlobalLightShader = {
    GlobalLightShader(transfer, light, brdf, normals, objectSpaceViewDirections)
  }

    /** Glossy shading that uses transfer concentrated on single bounce and local lightsource (only direct light) */
  def apply(transfer: GreyOrRGB[Transfer with TransferSingleBounce],
            localLight: GreyOrRGB[SurfacePointProperty[DenseVector[Double]]],
            brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]],
            normals: MeshSurfaceProperty[Vector[_3D]],
            objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]])
  : LocalLightShader = {
    LocalLightShader(transfer, localLight, brdf, normals, objectSpaceViewDirections)
  }

  /**
   * The light is one coefficient vector per channel, shared by every fragment.
   */
  case class GlobalLightShader(transfer: GreyOrRGB[Transfer],
                               light: GreyOrRGB[DenseVector[Double]],
                               brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]],
                               normals: MeshSurfaceProperty[Vector[_3D]],
                               objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]])
    extends GlossyTemplate(transferLight(transfer, light))

  /**
   * Only single-bounce transfer is accepted here, because the light varies per surface point.
   */
  case class LocalLightShader(transfer: GreyOrRGB[Transfer with TransferSingleBounce],
                              localLight: GreyOrRGB[SurfacePointProperty[DenseVector[Double]]],
                              brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]],
                              normals: MeshSurfaceProperty[Vector[_3D]],
                              objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]])
    extends GlossyTemplate(transferLocalLight(transfer, localLight))

  sealed abstract class GlossyTemplate(incidentLight: GreyOrRGB[TIncidentLight])
                                      extends PixelShader[RGBA] {
    protected val brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]]
    protected val normals: MeshSurfaceProperty[Vector[_3D]]
    protected val objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]]

    // number of SH bands, read from the BRDF at the first vertex of the first triangle
    private val brdfSHBands = getShBands(brdf.mapChannels( _(TriangleId(0), BarycentricCoordinates.v0) ))

    override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
      val normal = normals(triangleId, worldBCC).normalize
      val viewDir = objectSpaceViewDirections(triangleId, worldBCC).normalize
      val reflected = VectorUtils.reflect(viewDir, normal)
      // The view direction is mirrored about the normal, which is why both are normalized first.
      val reflectedSh = SH.project(reflected, brdfSHBands)

      // Incident light is sampled at this fragment, separately for each channel.
      val fragmentIncidentLight = incidentLight.mapChannels( l => l(triangleId, worldBCC) )

      // Elementwise product of the BRDF coefficients and the reflected-direction SH vector, so
      // both must have the same length. Every fragment's BRDF must therefore carry as many
      // coefficients as the first vertex does.
      val fragementRotatedBrdf = brdf.mapChannels( b => b(triangleId, worldBCC) *:* reflectedSh )

      convolveLight(fragmentIncidentLight, fragementRotatedBrdf)
    }
  }
}
