/*
 * Builds pixel shaders whose transfer already delivers incident light in surface space, so the
 * BRDF needs no SH rotation. The two `apply` overloads differ only in the light: one SH vector per
 * channel for the whole mesh, passed through `transferLight`, or one vector per surface point with
 * a single-bounce transfer, passed through `transferLocalLight`. Both feed the same private
 * `Shader`, which per pixel rebuilds the object-to-surface rotation, turns the view direction into
 * surface space, evaluates the BRDF for that view and hands incident light and BRDF to
 * `convolveLight` per colour channel.
 */
package faces.render.prt.render.shaders

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.render.prt.GreyOrRGB
import faces.render.prt.render.brdf.SHBrdf
import faces.render.prt.render.brdf.SHBrdf.CosineTerm
import faces.render.prt.transfersimulation.{ObjectToSurfaceSpaceTransfer, TransferSingleBounce}
import faces.render.prt.utils.TangentSpace
import scalismo.faces.color.RGBA
import scalismo.faces.render.PixelShader
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, SurfacePointProperty, TriangleId}

/**
  * As [[UniversalShader]], but the transfer already yields incident light in surface space, so the BRDF is used
  * there without SH rotation.
  */
object UniversalSurfaceSpaceShader {

  def apply(diffuseTransfer: GreyOrRGB[ObjectToSurfaceSpaceTransfer],
            lightCoefficients: GreyOrRGB[DenseVector[Double]],
            brdfCoefficients: GreyOrRGB[MeshSurfaceProperty[SHBrdf with CosineTerm]],
            objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]],
            tangentSpaceRotation: SurfacePointProperty[DenseMatrix[Double]]): PixelShader[RGBA] =
    new Shader(transferLight(diffuseTransfer, lightCoefficients), brdfCoefficients, objectSpaceViewDirections, tangentSpaceRotation)

  /**
   * `DummyImplicit` keeps this overload's erased signature apart from the one above, since both
   * take only `GreyOrRGB` and surface-property parameters.
   */
  def apply(diffuseTransfer: GreyOrRGB[ObjectToSurfaceSpaceTransfer with TransferSingleBounce],
            lightCoefficients: GreyOrRGB[SurfacePointProperty[DenseVector[Double]]],
            brdfCoefficients: GreyOrRGB[MeshSurfaceProperty[SHBrdf with CosineTerm]],
            objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]],
            tangentSpaceRotation: SurfacePointProperty[DenseMatrix[Double]])(implicit d: DummyImplicit): PixelShader[RGBA] =
    new Shader(transferLocalLight(diffuseTransfer, lightCoefficients), brdfCoefficients, objectSpaceViewDirections, tangentSpaceRotation)

  private class Shader(incidentLight: GreyOrRGB[TIncidentLight],
                       brdf: GreyOrRGB[MeshSurfaceProperty[SHBrdf with CosineTerm]],
                       objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]],
                       tangentSpaceRotation: SurfacePointProperty[DenseMatrix[Double]]) extends PixelShader[RGBA] {
    override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
      // Blending per-vertex matrices with barycentric weights does not keep them orthonormal, so
      // the interpolated matrix is orthonormalized before use as a rotation.
      val object2surface = TangentSpace.orthonormalize(tangentSpaceRotation(triangleId, worldBCC))
      // The interpolated view direction is rotated into surface space, then negated and
      // renormalized before the BRDF sees it.
      val view = -Vector[_3D]((object2surface * objectSpaceViewDirections(triangleId, worldBCC).toBreezeVector).data).normalize
      // Incident light and BRDF are taken at the same triangle and barycentric point for each
      // channel, so grey and RGB inputs are combined channel by channel.
      convolveLight(incidentLight.mapChannels(_(triangleId, worldBCC)), brdf.mapChannels(_(triangleId, worldBCC)(view)))
    }
  }
}
