package faces.render.prt.parametricrendering

import faces.render.prt.numerics.VectorsOnUnitSphere
import faces.render.prt.GreyOrRGB
import faces.render.prt.parametricrendering.decorators.TechniqueDecorator
import faces.render.prt.transfersimulation.{OcclusionInformation, Transfer}
import scalismo.mesh.TriangleMesh3D

/**
 * A PRT technique, which can be simulated and rendered in a fully parametric way, e.g. for albedo or spherical harmonic bands.
 *
 * The computation steps are split:
 * - 1: Precomputation of auxiliary data (occlusion / per mesh)
 * - 2: Simulation of transfer
 * - 3: Precomputation of auxiliary data (transfer / per individual mesh)
 * - 4: Shader for image rendering
 *
 * The `TData` type can be used to hold auxiliary data for precomputed transfer + auxiliary data for runtime.
 *
 * @tparam TParams Parameter type for this technique.
 * @tparam TData Auxiliary data needed for simulation or rendering.
 */
abstract class ParametricPrtTechnique[TParams <: TechniqueParameters, TData] {
  /** Name for this technique. */
  def name: String = this.getClass.getSimpleName

  /** Returns default parameters for a given mesh. */
  def getDefaultParameters(mesh: TriangleMesh3D): TParams

  /** Precomputes auxiliary data needed for simulation or rendering. */
  def precomputeAuxiliaryData(parameters: TParams): TData

  /** Simulates transfer based on given parameters and occlusion samples. */
  def simulateTransfer(parameters: TParams, occlusion: OcclusionInformation, data: TData): GreyOrRGB[Transfer]

  /** Simulates individual PRT bounce levels based on given parameters and occlusion samples. */
  def simulateTransferBounces(parameters: TParams, occlusion: OcclusionInformation, data: TData): IndexedSeq[GreyOrRGB[Transfer]]

  /** Generates a shader for the given parameters, transfer and data. */
  def getParametricShader(parameters: TParams, transfer: GreyOrRGB[Transfer], data: TData): ParametricPrtShader

  /** Computes occlusion information from the given parameters. */
  def precomputeOcclusion(parameters: TParams): OcclusionInformation = {
    import parameters.mesh

    // When occlusion is disabled no rays are cast, but a placeholder of the same shape is still
    // built, so later transfer simulation can read occlusion data the same way in both cases.
    if(parameters.occlusionEnabled) {
      OcclusionInformation.forMesh(mesh, parameters.occlusionRaycastSamples)
    } else {
      // One None per sample direction. The length comes from the sample set itself, so indexing by
      // sample gives the same positions as with raycast occlusion.
      val none = IndexedSeq.tabulate(VectorsOnUnitSphere.toIndexedSeq(parameters.occlusionRaycastSamples).size)(i => None)
      // One entry per mesh point, in mesh point order. Every point shares the same all-None
      // sequence, and the lambda ignores its argument.
      OcclusionInformation(parameters.occlusionRaycastSamples, mesh.position.pointData.map(trig => none))
    }
  }

  // Convenience methods:

  /** Simulates transfer based on the given mesh and default settings. */
  final def simulateTransfer(parameters: TParams): GreyOrRGB[Transfer] = simulateTransfer(parameters, precomputeOcclusion(parameters), precomputeAuxiliaryData(parameters))

  /** Simulates transfer based on the given parameters and auxiliary data. */
  final def simulateTransfer(parameters: TParams, data: TData): GreyOrRGB[Transfer] = simulateTransfer(parameters, precomputeOcclusion(parameters), data)

  /** Returns a renderer for generating images based on the given mesh and transfer. */
  final def getRenderer(parameters: TParams, transfer: GreyOrRGB[Transfer], data: TData): ParametricPrtImageRender = ParametricPrtImageRender(getParametricShader(parameters, transfer, data))

  /** Returns a renderer for generating images based on the given mesh and transfer. */
  final def getRenderer(parameters: TParams, transfer: GreyOrRGB[Transfer]): ParametricPrtImageRender = getRenderer(parameters, transfer, precomputeAuxiliaryData(parameters))

  /** Returns a renderer for generating images based on the given mesh and default settings. */
  final def getRenderer(parameters: TParams): ParametricPrtImageRender = getRenderer(parameters, simulateTransfer(parameters))

  /**
   * The wrapper receives this exact instance, typed as its singleton type. The decorator must use
   * the same TParams and TData as this technique, so parameters and auxiliary data from this
   * technique stay usable with it.
   */
  def withDecorator[T <: TechniqueDecorator[TParams, TData]](wrapper: this.type => T): T = wrapper(this)
}

object ParametricPrtTechnique
