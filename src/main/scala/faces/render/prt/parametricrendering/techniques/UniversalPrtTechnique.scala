/*
 * Adapts Universal-type shading to the parametric PRT pipeline. Default parameters come from the
 * mesh, and auxiliary data (tangent space and per-channel SH BRDF) is derived from the parameters.
 * Transfer is simulated per colour channel by UniversalPrtSimulator, and a parametric shader
 * combines the stored transfer with light at render time. Simulation and shader creation both read
 * the auxiliary data's BRDF and tangent space, so that data is computed first and passed to each.
 * The shader uses either an object-space or a surface-space variant and can be wrapped for Gouraud
 * interpolation.
 */
package faces.render.prt.parametricrendering.techniques

import breeze.linalg.DenseVector
import faces.render.prt._
import faces.render.prt.parametricrendering.techniques.data.UniversalPrtAuxiliaryData
import faces.render.prt.parametricrendering.techniques.parameters.UniversalPrtParameters
import faces.render.prt.parametricrendering.{ParametricPrtShader, ParametricPrtTechnique, getObjectSpaceViewDirections}
import faces.render.prt.render.brdf.SHBrdf
import faces.render.prt.render.shaders._
import faces.render.prt.render.shaders.Gouraud._
import faces.render.prt.transfersimulation._
import scalismo.faces.color.RGBA
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.render.PixelShader
import scalismo.mesh.{MeshSurfaceProperty, SurfacePointProperty, TriangleMesh3D}

/** Pre-computed Radiance Transfer technique for Universal-type shading, depending on the generic [[UniversalShader]]. */
object UniversalPrtTechnique extends ParametricPrtTechnique[UniversalPrtParameters, UniversalPrtAuxiliaryData] {

  override def getDefaultParameters(mesh: TriangleMesh3D): UniversalPrtParameters = UniversalPrtParameters.default(mesh)

  /**
   * Each field comes from applying a member of the parameters to the same parameters object, so
   * both are built once here and shared by simulation and shading.
   */
  override def precomputeAuxiliaryData(parameters: UniversalPrtParameters): UniversalPrtAuxiliaryData = UniversalPrtAuxiliaryData(
    parameters.tangentSpace(parameters), parameters.brdf(parameters)
  )

  override def simulateTransfer(parameters: UniversalPrtParameters, occlusion: OcclusionInformation,
                                data: UniversalPrtAuxiliaryData): GreyOrRGB[Transfer] = {
    // Local factory for one simulator per BRDF channel; mesh, occlusion, bounce count, SH bands
    // and tangent space are shared, and only the BRDF differs between channels.
    def simulator(brdf: MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]) = new UniversalPrtSimulator(
      parameters.mesh, occlusion, parameters.bounces, parameters.shBands, brdf, data.tangentSpace
    )

    // In single-bounce mode only the first BRDF channel is simulated, so the result carries the
    // channel structure of firstChannel rather than of the full BRDF.
    if (parameters.isSingleBounce) {
      data.brdf.firstChannel.mapChannels[Transfer](simulator(_).simulate())
    } else {
      data.brdf.mapChannels[Transfer](simulator(_).simulate())
    }
  }

  override def simulateTransferBounces(parameters: UniversalPrtParameters, occlusion: OcclusionInformation,
                                       data: UniversalPrtAuxiliaryData): IndexedSeq[GreyOrRGB[Transfer]] = {
    def simulator(brdf: MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]) = new UniversalPrtSimulator(
      parameters.mesh, occlusion, parameters.bounces, parameters.shBands, brdf, data.tangentSpace
    )

    // simulate all bounces for each color channel (grey or R/G/B)
    val transferBouncesGreyOrRGB = if (parameters.isSingleBounce) {
      // simulateAll yields one transfer per bounce, so before transposing the value is a channel
      // container of bounce sequences; with RGB and two bounces, transposing gives a sequence of
      // length two, each entry holding R, G and B.
      data.brdf.firstChannel.mapChannels[IndexedSeq[Transfer]](simulator(_).simulateAll())
    } else {
      data.brdf.mapChannels[IndexedSeq[Transfer]](simulator(_).simulateAll())
    }

    // invert/transpose the order: in the result, first come the R/G/B triplets for bounce 1, then triplets for bounce 2...
    transferBouncesGreyOrRGB.transpose
  }

  override def getParametricShader(parameters: UniversalPrtParameters, transfer: GreyOrRGB[Transfer],
                                   data: UniversalPrtAuxiliaryData): UniversalPrtParametricShader = {
    UniversalPrtParametricShader(parameters, transfer, data)
  }


  case class UniversalPrtParametricShader(parameters: UniversalPrtParameters,
                                          override val transfer: GreyOrRGB[Transfer],
                                          data: UniversalPrtAuxiliaryData
                                         ) extends ParametricPrtShader {
    /**
     * View directions depend on the render parameters, so they are recomputed on every call rather
     * than stored with the shader.
     */
    override def forGlobalLight(objectSpaceLight: GreyOrRGB[DenseVector[Double]], renderParameters: RenderParameter): PixelShader[RGBA] = {
      val viewDirections = getObjectSpaceViewDirections(parameters.mesh, renderParameters)
      val shader = if (parameters.surfaceSpaceShadingEnabled) {
        // Reading surfaceSpaceTransfer here forces its lazy conversion the first time;
        // object-space mode never triggers it.
        UniversalSurfaceSpaceShader(
          surfaceSpaceTransfer, objectSpaceLight, data.brdf, viewDirections, data.tangentSpace
        )
      } else {
        UniversalShader(
          transfer, objectSpaceLight, data.brdf, viewDirections, data.tangentSpace
        )
      }

      // The Gouraud wrapper needs the mesh triangulation to interpolate over triangles; otherwise
      // the shader is returned unchanged.
      if (parameters.gouraudShadingEnabled) shader.asGouraud(parameters.mesh.triangulation) else shader
    }

    /**
     * Light is given per surface point here, and in both modes the transfer is first reduced by
     * getSingleBounceTransfer before shading.
     */
    override def forLocalLight(objectSpaceLight: GreyOrRGB[SurfacePointProperty[DenseVector[Double]]], renderParameters: RenderParameter): PixelShader[RGBA] = {
      val viewDirections = getObjectSpaceViewDirections(parameters.mesh, renderParameters)
      val shader = if (parameters.surfaceSpaceShadingEnabled) {
        UniversalSurfaceSpaceShader(
          getSingleBounceTransfer(surfaceSpaceTransfer), objectSpaceLight, data.brdf, viewDirections, data.tangentSpace
        )
      } else {
        UniversalShader(
          getSingleBounceTransfer(transfer), objectSpaceLight, data.brdf, viewDirections, data.tangentSpace
        )
      }

      if (parameters.gouraudShadingEnabled) shader.asGouraud(parameters.mesh.triangulation) else shader
    }

    /**
     * Reports the same band count used in simulation, so light coefficients are expected to match
     * the transfer's SH layout.
     */
    override def lightSHBands: Int = parameters.shBands
    override def mesh: TriangleMesh3D = parameters.mesh

    // lazy so it won't be computed if not needed (only in surface-space shading mode)
    private lazy val surfaceSpaceTransfer: GreyOrRGB[ObjectToSurfaceSpaceTransfer] = transfer.mapChannels(
      ObjectToSurfaceSpaceTransfer.combine(_, data.tangentSpace)
    )
  }
}
