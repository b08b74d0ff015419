package faces.render.prt.parametricrendering.techniques.parameters

import breeze.linalg.DenseVector
import faces.render.prt.GreyOrRGB
import faces.render.prt.numerics.VectorsOnUnitSphere
import faces.render.prt.parametricrendering.TechniqueParameters
import scalismo.mesh.{MeshSurfaceProperty, TriangleMesh3D}

/** Parameters for the Glossy Precomputed Radiance Transfer technique.
  *
  * The Glossy technique restricts the possible BRDFs to be symmetric about the surface normal (hence "Glossy").
  *
  * This technique models the effects of bounced light, which is why it extends [[BounceParameters]].
  */
case class GlossyParameters private (
    override val mesh: TriangleMesh3D,
    override val brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]] = null,
    override val occlusionEnabled: Boolean = true,
    override val occlusionRaycastSamples: VectorsOnUnitSphere = null,
    override val shBands: Int = 0,
    override val bounces: Int = 0,
    val gouraudShadingEnabled: Boolean = true
) extends TechniqueParameters with BounceParameters with SymmetricBrdfParameters {
  override protected type TThis = GlossyParameters

  /**
   * Setters never mutate; each returns a new copy, leaving the receiver unchanged.
   */
  def withLightBounces(bounces: Int): GlossyParameters =
    copy(bounces = bounces)

  def withSymmetricBrdf(
      brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]]
  ): GlossyParameters = copy(brdf = brdf)

  override def setOcclusionEnabled(occlusionEnabled: Boolean): GlossyParameters =
    copy(occlusionEnabled = occlusionEnabled)

  def withOcclusionRaycastSamples(
      occlusionRaycastSamples: VectorsOnUnitSphere
  ): GlossyParameters = copy(occlusionRaycastSamples = occlusionRaycastSamples)

  def withShBands(count: Int): GlossyParameters = copy(shBands = count)

  def setGouraudShadingEnabled(useGouraudShading: Boolean): GlossyParameters =
    copy(gouraudShadingEnabled = useGouraudShading)

  /**
   * Base defaults are applied first and the default BRDF after them. The cast holds because every
   * setter shown here returns a GlossyParameters copy.
   */
  override def withDefaults: GlossyParameters = super.withDefaults
    .withDefaultBrdf
    .asInstanceOf[GlossyParameters] // fixme hkt
}

object GlossyParameters {
  /**
   * Only the mesh is given: brdf and raycast samples start as null and the band and bounce counts
   * at zero before withDefaults is applied.
   */
  def default(mesh: TriangleMesh3D): GlossyParameters = {
    GlossyParameters(mesh).withDefaults
  }
}
