/*
 * Holds rendering settings for one mesh: a BRDF, occlusion toggle and raycast samples,
 * spherical-harmonic band count, bounce count and Gouraud shading toggle. Every setter returns a
 * changed copy and leaves the receiver untouched, so settings can be chained and shared.
 */
package faces.render.prt.parametricrendering.techniques.parameters
import breeze.linalg.DenseVector
import faces.render.prt.GreyOrRGB
import faces.render.prt.numerics.VectorsOnUnitSphere
import faces.render.prt.parametricrendering._
import scalismo.mesh.{MeshSurfaceProperty, TriangleMesh3D}

/**
 * brdf and occlusionRaycastSamples start as null, so an instance built from a mesh alone keeps
 * null there until withDefaults or the matching setters fill them.
 */
case class LambertParameters private (mesh : TriangleMesh3D,
                             brdf : GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]] = null,
                             occlusionEnabled: Boolean = true,
                             occlusionRaycastSamples: VectorsOnUnitSphere = null,
                             shBands: Int = 5,
                             bounces: Int = 0,
                             gouraudShadingEnabled : Boolean = true)
  extends TechniqueParameters
    with BounceParameters
    with SymmetricBrdfParameters {

  /**
   * TThis names this concrete class to the mixed-in traits.
   */
  override protected type TThis = LambertParameters

  def withLightBounces(bounces: Int): LambertParameters = copy(bounces = bounces)

  def withSymmetricBrdf(brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]]): LambertParameters =
    copy(brdf = brdf)

  override def setOcclusionEnabled(occlusionEnabled: Boolean): LambertParameters = copy(occlusionEnabled = occlusionEnabled)

  def withOcclusionRaycastSamples(occlusionRaycastSamples: VectorsOnUnitSphere): LambertParameters =
    copy(occlusionRaycastSamples = occlusionRaycastSamples)

  def withShBands(count: Int): LambertParameters = copy(shBands = count)

  def setGouraudShadingEnabled(useGouraudShading: Boolean): LambertParameters = copy(gouraudShadingEnabled = useGouraudShading)

  // generic defaults first, then the default BRDF on top
  override def withDefaults: LambertParameters = super.withDefaults.withDefaultBrdf
}

object LambertParameters {
  /**
   * Needs only a mesh; other fields start at their constructor defaults before withDefaults runs.
   */
  def default(mesh: TriangleMesh3D): LambertParameters = LambertParameters(mesh).withDefaults
}
