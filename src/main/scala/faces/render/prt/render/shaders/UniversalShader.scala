package faces.render.prt.render.shaders

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.render.prt.GreyOrRGB
import faces.render.prt.numerics.SH.SHRotation
import faces.render.prt.render.brdf.SHBrdf
import faces.render.prt.render.brdf.SHBrdf.CosineTerm
import faces.render.prt.transfersimulation.{Transfer, TransferSingleBounce}
import faces.render.prt.utils.TangentSpace
import scalismo.faces.render.PixelShader
import scalismo.faces.color.RGBA
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, SurfacePointProperty, TriangleId}

//todo: make local and global traits, think about introducing vertex shaders using local shaders
//or change the way shaders work so use bary coordinates instead of one global functions where you have all the interpolated values
object UniversalShader {

    //global shader, i.e. no shadows (without illumination visibility this is the same as infinite light shading)
    def apply(transfer: GreyOrRGB[Transfer],
              light: GreyOrRGB[DenseVector[Double]],
              brdf : GreyOrRGB[MeshSurfaceProperty[SHBrdf with CosineTerm]],
              objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]],
              tangentSpace: SurfacePointProperty[DenseMatrix[Double]]
             ) =  {
      GlobalLightShader(transfer, light, brdf, objectSpaceViewDirections, tangentSpace)
    }

    //local illumination shaders (shadows)
    def apply(transfer: GreyOrRGB[Transfer with TransferSingleBounce],
              localLight: GreyOrRGB[SurfacePointProperty[DenseVector[Double]]],
              brdf : GreyOrRGB[MeshSurfaceProperty[SHBrdf with CosineTerm]],
              objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]],
              tangentSpace: SurfacePointProperty[DenseMatrix[Double]]
             ) = {
      // Requires single-bounce transfer and a light that varies per surface point.
      LocalLightShader(transfer, localLight, brdf, objectSpaceViewDirections, tangentSpace)
    }

    /**
     * Same per-point transform as the shader's apply, usable outside rasterization.
     */
    def getObjectSpaceBSDF(bsdf: SHBrdf with CosineTerm,
                           surfaceSpace: DenseMatrix[Double], objSpaceView: DenseVector[Double]): DenseVector[Double] = {
      //view direction in surface space for the BRDF
      val m = TangentSpace.orthonormalize(surfaceSpace)
      // Negated because the BRDF takes the direction from the surface toward the viewer; m is
      // orthonormal, so normalize only removes the input's own length.
      val viewDir = -Vector[_3D]((m * objSpaceView).data).normalize
      // For an orthonormal m the transpose is its inverse, so this rotates the SH coefficients
      // from surface space back to object space.
      new SHRotation(m.t) * bsdf(viewDir)
    }

  case class GlobalLightShader(transfer: GreyOrRGB[Transfer],
                               light: GreyOrRGB[DenseVector[Double]],
                               bsdf : GreyOrRGB[MeshSurfaceProperty[SHBrdf with CosineTerm]],
                               objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]],
                               tangentSpace: SurfacePointProperty[DenseMatrix[Double]]
                              ) extends UniversalTemplate(transferLight(transfer, light))

  case class LocalLightShader(transfer: GreyOrRGB[Transfer with TransferSingleBounce],
                              localLight: GreyOrRGB[SurfacePointProperty[DenseVector[Double]]],
                              bsdf : GreyOrRGB[MeshSurfaceProperty[SHBrdf with CosineTerm]],
                              objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]],
                              tangentSpace: SurfacePointProperty[DenseMatrix[Double]]
                             ) extends UniversalTemplate( transferLocalLight(transfer, localLight) )

  /**
   *
   * @param incidentLight SH coefficients of the incident light at each surface point
   * @param bsdf function that given a surface point id, yields the SHCoefficients of the BSDF at this point
   * @param objectSpaceViewDirections function that given a surface point id, yields the view direction in object
   *                             space at this point
   */
  sealed abstract class UniversalTemplate(incidentLight: GreyOrRGB[TIncidentLight]) extends PixelShader[RGBA] {

    val bsdf : GreyOrRGB[MeshSurfaceProperty[SHBrdf with CosineTerm]]
    val objectSpaceViewDirections: SurfacePointProperty[Vector[_3D]]
    val tangentSpace: SurfacePointProperty[DenseMatrix[Double]]

    override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {

      // Orthonormalized for the same reason: its transpose serves as the inverse rotation below.
      val object2surface = TangentSpace.orthonormalize(tangentSpace(triangleId, worldBCC))
      val surface2objectSh = new SHRotation(object2surface.t)

      //view direction in surface space for the BRDF
      val viewSurfaceSpace = -matrixTimesVector(object2surface, objectSpaceViewDirections(triangleId, worldBCC)).normalize

      val fragmentIncidentLight = incidentLight.mapChannels(l => l(triangleId, worldBCC) )
      //rotate BRDF to object space
      val fragmentBrdfObjectSpace = bsdf.mapChannels(b => b(triangleId, worldBCC)(viewSurfaceSpace))
        .mapChannels(surface2objectSh(_))

      // The light and the BRDF must share a frame before they are combined, which is why the BRDF
      // was rotated to object space.
      convolveLight(fragmentIncidentLight, fragmentBrdfObjectSpace)
    }

    private def matrixTimesVector(matrix: DenseMatrix[Double], vec: Vector[_3D]): Vector[_3D] =
      Vector[_3D]((matrix * vec.toBreezeVector).data)
  }

}
