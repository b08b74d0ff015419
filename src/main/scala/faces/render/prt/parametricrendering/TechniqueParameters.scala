package faces.render.prt.parametricrendering

import faces.render.prt.numerics.VectorsOnUnitSphere
import scalismo.mesh.TriangleMesh3D

/**
 * Common parameters for shading techniques.
 *
 * Contains a mesh, the number of SH bands, a set of sample vectors and several flags.
 */
abstract class TechniqueParameters {
  /** Internal type for 'withX' methods. */
  protected type TThis <: TechniqueParameters
  /** Mesh to be rendered. */
  val mesh: TriangleMesh3D
  /** Number of SH bands, the default is 5. */
  val shBands: Int
  /** A set of vectors on the unit sphere used for occlusion raycasting, and optionally other sample based methods. */
  val occlusionRaycastSamples: VectorsOnUnitSphere
  /** True, if occlusion should be considered when simulating transfer. */
  val occlusionEnabled: Boolean
  /** True, if illumination should be computed per vertex and rendered using Gouraud shading.
    * False means per-pixel shading. */
  val gouraudShadingEnabled: Boolean

  /** Sets the number of SH bands. */
  def withShBands(count: Int): TThis

  /** Samples on the unit sphere for simulation of occlusion. */
  def withOcclusionRaycastSamples(occlusionRaycastSamples: VectorsOnUnitSphere): TThis
  /** Enables or disables Gouraud shading. */
  def setGouraudShadingEnabled(useGouraudShading: Boolean): TThis
  /** Enables or disables occlusion. */
  def setOcclusionEnabled(occlusionEnabled: Boolean): TThis

  /** Equally-spaced samples on the sphere for simulation. */
  def withOcclusionRaycastSamples(count: Int): TThis = withOcclusionRaycastSamples(TechniqueParameters.getStandardOcclusionRaycastSamples(count))

  /** Enables Gouraud shading, i.e. linear interpolation of the illumination over the triangles. */
  def withGouraudShading: TThis = setGouraudShadingEnabled(true)
  /** Enables per-pixel illumination. */
  def withPixelShading: TThis = setGouraudShadingEnabled(false)

  /** Enables occlusion. */
  def withOcclusion: TThis = setOcclusionEnabled(true)
  /** Disables occlusion. */
  def withoutOcclusion: TThis = setOcclusionEnabled(false)

  /** Uses the default values for this shading technique. */
  def withDefaults: TThis = { this
    .withShBands(TechniqueParameters.defaultShBands)
    .withOcclusionRaycastSamples(TechniqueParameters.defaultOcclusionRaycastSamples)
    .withGouraudShading
    .withOcclusion.asInstanceOf[TThis]
  }

  /** Parameter summary for logging.
    *
    * Includes: shading technique type, mesh id, #SH bands, occlusion settings and the Gouraud shading flag */
  def summary = ParameterSummary(
    ParameterInfo("Type", reportProgress = true) -> this.getClass.getSimpleName,
    ParameterInfo("Mesh Id") -> mesh.hashCode,
    ParameterInfo("Number of SH Bands") -> shBands,
    ParameterInfo("Occlusion Enabled") -> occlusionEnabled,
    ParameterInfo("Occlusion Sample Count") -> occlusionRaycastSamples.toIndexedSeq.size,
    ParameterInfo("Occlusion Samples Hash") -> occlusionRaycastSamples.hashCode,
    ParameterInfo("Gouraud Shading enabled", reportInSummary = false) -> gouraudShadingEnabled
  )
}

/**
  * Defaults for parameters that are common for different techniques.
  */
object TechniqueParameters {
  /**
    * Default samples on the unit sphere for occlusion calculation.
    *
    * Equally-spaced samples on the sphere around a mesh vertex for simulation of occlusion
    * */
  lazy val defaultOcclusionRaycastSamples = { getStandardOcclusionRaycastSamples(900) }

  /** Default number of SH bands = 5 **/
  lazy val defaultShBands = 5

  /** Helper to create equally-spaced occlusion samples on the sphere. */
  private def getStandardOcclusionRaycastSamples(count: Int) = VectorsOnUnitSphere(count, VectorsOnUnitSphere.SphericalGrid)
}
