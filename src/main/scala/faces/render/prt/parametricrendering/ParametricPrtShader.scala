package faces.render.prt.parametricrendering

import breeze.linalg.DenseVector
import faces.render.prt.GreyOrRGB
import faces.render.prt.transfersimulation.{Transfer, TransferSingleBounce}
import scalismo.faces.color.RGBA
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.render.PixelShader
import scalismo.mesh.{SurfacePointProperty, TriangleMesh3D}

trait ParametricPrtShader {

  def lightSHBands : Int
  def mesh : TriangleMesh3D
  def transfer : GreyOrRGB[Transfer]

  /** Shader for global light, form of light is defined by subclass */
  def forGlobalLight(objectSpaceLight: GreyOrRGB[DenseVector[Double]], renderParameters : RenderParameter): PixelShader[RGBA]

  /** Shader for local, point-like light sources, form of light is defined by subclass */
  def forLocalLight(objectSpaceLight: GreyOrRGB[SurfacePointProperty[DenseVector[Double]]], renderParameters : RenderParameter): PixelShader[RGBA]

  /**
   * Throws IllegalArgumentException if any channel lacks single-bounce data. Once that check
   * passes, the cast below cannot fail.
   */
  protected def getSingleBounceTransfer[T <: Transfer](transfer : GreyOrRGB[T]) : GreyOrRGB[T with TransferSingleBounce] = {
    require(transfer.forAllChannels(_.isInstanceOf[TransferSingleBounce]), "Local-light shading (i.e. point light shading)" +
      " requires single-bounce transfer data!")
    //(keep inner type of transfer, add refinement type of TransferSingleBounce)
    transfer.mapChannels(_.asInstanceOf[T with TransferSingleBounce])
  }

}
