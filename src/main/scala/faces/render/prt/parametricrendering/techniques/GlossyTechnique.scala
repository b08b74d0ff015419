/*
 * Implements a glossy precomputed radiance transfer technique. The two simulate methods build a
 * GlossySimulator for each BRDF channel from the parameters and occlusion data.
 * getParametricShader wraps the simulated transfer in a shader that turns object-space lighting
 * into a pixel shader. No auxiliary data is needed, so the Unit data argument is passed along
 * unused.
 */
package faces.render.prt.parametricrendering.techniques

import breeze.linalg.DenseVector
import faces.render.prt._
import faces.render.prt.parametricrendering.techniques.parameters.GlossyParameters
import faces.render.prt.parametricrendering.{ParametricPrtShader, ParametricPrtTechnique, getObjectSpaceViewDirections}
import faces.render.prt.render.shaders.GlossyShader
import faces.render.prt.render.shaders.Gouraud.GouraudExtension
import faces.render.prt.transfersimulation.{GlossySimulator, OcclusionInformation, Transfer}
import scalismo.faces.color.RGBA
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.render.PixelShader
import scalismo.mesh.{MeshSurfaceProperty, SurfacePointProperty, TriangleMesh3D}

object GlossyTechnique extends ParametricPrtTechnique[GlossyParameters, Unit] {

  override def simulateTransfer(
    settings: GlossyParameters,
    occlusion: OcclusionInformation,
    precomputedData: Unit
  ): GreyOrRGB[Transfer] = {
    // Builds a new simulator for one BRDF channel; the mesh, occlusion, bounce count and SH band
    // count are the same for every channel.
    val simulator = (x: MeshSurfaceProperty[DenseVector[Double]]) =>
      new GlossySimulator(settings.mesh, occlusion, settings.bounces, settings.shBands, x)

    // single bounce: only the first BRDF channel is simulated, as a monochrome transfer
    if (settings.isSingleBounce) {
      settings.brdf.firstChannel.mapChannels(x => simulator(x).simulate())
    } else {
      settings.brdf.mapChannels(x => simulator(x).simulate())
    }
  }

  override def simulateTransferBounces(
    parameters: GlossyParameters,
    occlusion: OcclusionInformation,
    data: Unit
  ): IndexedSeq[GreyOrRGB[Transfer]] = {
    val simulator = (x: MeshSurfaceProperty[DenseVector[Double]]) =>
      new GlossySimulator(parameters.mesh, occlusion, parameters.bounces, parameters.shBands, x)

    // single bounce: only the first BRDF channel is simulated, as a monochrome transfer
    if (parameters.isSingleBounce) {
      // simulateAll gives each channel its own sequence of bounce transfers; transpose regroups
      // them into one grey-or-RGB transfer per bounce, as the return type requires.
      parameters.brdf.firstChannel.mapChannels(x => simulator(x).simulateAll()).transpose
    } else {
      parameters.brdf.mapChannels(x => simulator(x).simulateAll()).transpose
    }
  }

  override def getDefaultParameters(mesh: TriangleMesh3D): GlossyParameters = GlossyParameters.default(mesh)

  /**
   * Glossy simulation reads everything it needs from the parameters, so nothing is precomputed.
   */
  override def precomputeAuxiliaryData(settings: GlossyParameters): Unit = {}

  override def getParametricShader(
    parameters: GlossyParameters,
    transfer: GreyOrRGB[Transfer],
    data: Unit
  ): GlossyParametricShader = GlossyParametricShader(parameters, transfer)

  /**
   * Light coefficients fed to this shader must use the same mesh and SH band count as the
   * simulation that produced the transfer.
   */
  case class GlossyParametricShader(parameters: GlossyParameters, override val transfer: GreyOrRGB[Transfer]) extends ParametricPrtShader {

    override def lightSHBands: Int = parameters.shBands

    override def mesh: TriangleMesh3D = parameters.mesh

    override def forGlobalLight(
      objectSpaceLight: GreyOrRGB[DenseVector[Double]],
      renderParameters: RenderParameter
    ): PixelShader[RGBA] = {

      // View directions are recomputed from the render parameters on each call because glossy
      // shading depends on the camera.
      val shader = GlossyShader(
        transfer,
        objectSpaceLight,
        parameters.brdf,
        parameters.mesh.vertexNormals,
        getObjectSpaceViewDirections(parameters.mesh, renderParameters)
      )

      // With Gouraud shading enabled, the shader is evaluated through the mesh triangulation.
      if (parameters.gouraudShadingEnabled) {
        shader.asGouraud(parameters.mesh.triangulation)
      } else {
        shader
      }
    }

    override def forLocalLight(
      objectSpaceLight: GreyOrRGB[SurfacePointProperty[DenseVector[Double]]],
      renderParameters: RenderParameter
    ): PixelShader[RGBA] = {

      // Local light is shaded with the transfer reduced by getSingleBounceTransfer, not the full
      // transfer used for global light.
      val singleBounceTransfer = getSingleBounceTransfer(transfer)
      val shader = GlossyShader(
        singleBounceTransfer,
        objectSpaceLight,
        parameters.brdf,
        parameters.mesh.vertexNormals,
        getObjectSpaceViewDirections(parameters.mesh, renderParameters)
      )

      if (parameters.gouraudShadingEnabled) {
        shader.asGouraud(parameters.mesh.triangulation)
      } else {
        shader
      }
    }
  }

}
