/*
 * Implements precomputed radiance transfer for a Lambertian material. Default parameters come from
 * a mesh, and no auxiliary data is precomputed. Transfer is simulated with one LambertSimulator
 * per BRDF channel, either as a final result or as one result per bounce. The transfer is then
 * wrapped in a shader that is lit per call with global or per-vertex light coefficients,
 * optionally Gouraud-interpolated.
 */
package faces.render.prt.parametricrendering.techniques

import breeze.linalg.DenseVector
import faces.render.prt.parametricrendering.techniques.parameters.LambertParameters
import faces.render.prt.parametricrendering.{ParametricPrtShader, ParametricPrtTechnique}
import faces.render.prt.render.shaders.Gouraud.GouraudExtension
import faces.render.prt.render.shaders.LambertShader
import faces.render.prt.transfersimulation.{LambertSimulator, OcclusionInformation, Transfer}
import faces.render.prt._
import scalismo.faces.color.RGBA
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.render.PixelShader
import scalismo.mesh.{MeshSurfaceProperty, SurfacePointProperty, TriangleMesh3D}

/** Parametric PRT technique using Lambertian material.
  */
object LambertTechnique extends ParametricPrtTechnique[LambertParameters, Unit] {

  override def getDefaultParameters(mesh: TriangleMesh3D): LambertParameters = {
    LambertParameters.default(mesh)
  }

  /**
   * Nothing needs precomputing, so Unit is returned and passed back unused as precomputedData or
   * data.
   */
  override def precomputeAuxiliaryData(settings: LambertParameters): Unit = ()

  override def simulateTransfer(settings: LambertParameters,
                        occlusion: OcclusionInformation,
                        precomputedData: Unit): GreyOrRGB[Transfer] = {
    // Builds a simulator for one BRDF channel x, sharing the mesh, occlusion, bounce count and SH
    // band count from the settings.
    val simulator = (x: MeshSurfaceProperty[DenseVector[Double]]) =>
      new LambertSimulator(settings.mesh, occlusion, settings.bounces, settings.shBands, x)

    // For single-bounce settings only the first BRDF channel is simulated; otherwise each channel
    // gets its own simulation.
    if (settings.isSingleBounce) {
      settings.brdf.firstChannel.mapChannels { x => simulator(x).simulate() }
    } else {
      settings.brdf.mapChannels { x => simulator(x).simulate() }
    }
  }

  override def simulateTransferBounces(parameters: LambertParameters,
                                      occlusion: OcclusionInformation,
                                      data: Unit): IndexedSeq[GreyOrRGB[Transfer]] = {
    val simulator = (x: MeshSurfaceProperty[DenseVector[Double]]) =>
      new LambertSimulator(parameters.mesh, occlusion, parameters.bounces, parameters.shBands, x)

    if (parameters.isSingleBounce) {
      // only the first channel is simulated and treated as monochrome
      parameters.brdf.firstChannel.mapChannels { x => simulator(x).simulateAll() }.transpose
    } else {
      // simulateAll yields per-bounce transfers for each channel, and transpose regroups them into
      // one GreyOrRGB per bounce, matching the return type.
      parameters.brdf.mapChannels { x => simulator(x).simulateAll() }.transpose
    }
  }

  override def getParametricShader(parameters: LambertParameters,
                          transfer: GreyOrRGB[Transfer],
                          data: Unit): ParametricPrtShader = {
    LambertParametricShader(parameters, transfer)
  }

  case class LambertParametricShader(parameters: LambertParameters, transfer: GreyOrRGB[Transfer]) extends ParametricPrtShader {

    /**
     * Reports the same band count used during simulation, so supplied light coefficient vectors
     * line up with the transfer.
     */
    override def lightSHBands: Int = parameters.shBands

    override def mesh: TriangleMesh3D = parameters.mesh

    override def forGlobalLight(objectSpaceLight: GreyOrRGB[DenseVector[Double]], renderParameters: RenderParameter): PixelShader[RGBA] = {
      // Combines transfer, light, BRDF and vertex normals; when Gouraud shading is on, the shader
      // is wrapped to interpolate over the mesh triangulation.
      val shader = LambertShader(transfer, objectSpaceLight, parameters.brdf, parameters.mesh.vertexNormals)
      if (parameters.gouraudShadingEnabled) {
        shader.asGouraud(parameters.mesh.triangulation)
      } else {
        shader
      }
    }

    override def forLocalLight(objectSpaceLight: GreyOrRGB[SurfacePointProperty[DenseVector[Double]]], renderParameters: RenderParameter): PixelShader[RGBA] = {
      // weed out all multi bounce transfer simulations if we're dealing with local lighting
      val singleBounceTransfer = getSingleBounceTransfer(transfer)
      // Same construction as the global case, but with per-vertex light and the reduced transfer.
      val shader = LambertShader(singleBounceTransfer, objectSpaceLight, parameters.brdf, parameters.mesh.vertexNormals)
      if (parameters.gouraudShadingEnabled) {
        shader.asGouraud(parameters.mesh.triangulation)
      } else {
        shader
      }
    }
  }

}
