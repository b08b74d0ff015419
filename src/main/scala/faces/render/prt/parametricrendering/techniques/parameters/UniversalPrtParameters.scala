/*
 * Holds the immutable settings of a PRT rendering technique for one triangle mesh; each with/set
 * method returns a copy with one field changed. The BRDF and tangent space are stored as provider
 * objects, and each provider turns the final parameters into data when its apply is called.
 * Because of that, a provider reads mesh and shBands at apply time, not when its setter ran.
 * withDefaults chains the inherited defaults, then an arbitrary smooth tangent space, then a
 * precomputed Lambert BRDF.
 */
package faces.render.prt.parametricrendering.techniques.parameters

import faces.render.prt.parametricrendering._
import faces.render.prt._
import faces.render.prt.numerics.{SH, VectorsOnUnitSphere}
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import faces.render.prt.utils.TangentSpace
import scalismo.faces.color.RGBA
import scalismo.faces.render.BRDF
import scalismo.geometry.{Point, Vector, _2D, _3D}
import scalismo.mesh.{ConstantProperty, MeshSurfaceProperty, SurfacePointProperty, TriangleMesh3D}

/**
 * The constructor is private, so callers start from default(mesh) and refine by copying. brdf
 * stays null until a BRDF setter or withDefaults runs.
 */
case class UniversalPrtParameters private(mesh : TriangleMesh3D,
                                          occlusionEnabled: Boolean = true,
                                          occlusionRaycastSamples : VectorsOnUnitSphere = null,
                                          brdf : UniversalPrtParameters.MeshSurfaceSHBrdfProvider = null,
                                          tangentSpace : UniversalPrtParameters.TangentSpaceProvider = UniversalPrtParameters.TangentSpaceProvider.Arbitrary(true),
                                          shBands: Int = 0,
                                          bounces: Int = 0,
                                          surfaceSpaceShadingEnabled: Boolean = false,
                                          gouraudShadingEnabled: Boolean = false)
  extends TechniqueParameters
    with BounceParameters
{
  override protected type TThis = UniversalPrtParameters

  /**
   * ConstantBrdf and ColoredBrdf read shBands when applied, so changing it after choosing them
   * still changes their tabulation. ConstantSHBrdf and Custom hold finished SH BRDFs and ignore
   * it.
   */
  override def withShBands(count: Int): UniversalPrtParameters = copy(shBands = count)

  override def withLightBounces(bounces: Int): UniversalPrtParameters = copy(bounces = bounces)

  override def setOcclusionEnabled(occlusionEnabled: Boolean): UniversalPrtParameters = copy(occlusionEnabled = occlusionEnabled)

  override def withOcclusionRaycastSamples(occlusionRaycastSamples: VectorsOnUnitSphere): UniversalPrtParameters = copy(occlusionRaycastSamples = occlusionRaycastSamples)

  override def setGouraudShadingEnabled(useGouraudShading: Boolean): UniversalPrtParameters = copy(gouraudShadingEnabled = useGouraudShading)

  /** Compute shading in object space */
  def shadeInObjectSpace: UniversalPrtParameters = copy(surfaceSpaceShadingEnabled = false)
  /** Compute shading in surface space */
  def shadeInSurfaceSpace: UniversalPrtParameters = copy(surfaceSpaceShadingEnabled = true)

  /** Set the tangent space in which the BRDF lies. Defaults to an arbitrary tangent space. */
  def withTangentSpace(tangentSpace: TangentSpace) : UniversalPrtParameters = {
    // Custom returns the given tangent space unchanged and does not look at the mesh.
    copy(tangentSpace = UniversalPrtParameters.TangentSpaceProvider.Custom(tangentSpace))
  }

  /** Compute arbitrary tangent space */
  def withArbitraryTangentSpace(smoothTangents: Boolean = true) : UniversalPrtParameters = {
    // The tangent space is built from the mesh only when the provider is applied.
    copy(tangentSpace = UniversalPrtParameters.TangentSpaceProvider.Arbitrary(smoothTangents))
  }

  /** Compute tangent space from texture coordinates */
  def withTangentSpaceFromTexture(textureCoordinates: SurfacePointProperty[Point[_2D]], smoothTangents: Boolean = true): UniversalPrtParameters = {
    // The tangent space is derived from these coordinates together with the mesh when the provider
    // is applied.
    copy(tangentSpace = UniversalPrtParameters.TangentSpaceProvider.FromTexture(textureCoordinates, smoothTangents))
  }

  /** Set the BRDF to a lambert BRDF with a constant albedo of 1 */
  def withDefaultBsdf: UniversalPrtParameters = {
    // The ascription makes the argument an SH BRDF, so the overload that wraps it as-is is chosen,
    // not the one that tabulates again. The shared table uses defaultShBands (5), whatever shBands
    // holds.
    withConstantBsdf(UniversalPrtParameters.lambertBsdfWithCosineTerm : GreyOrRGB[SHBrdf with SHBrdf.CosineTerm])
  }

  /** Set the BRDF to a lambert BRDF colored by the given color map.
    */
  def withColoredBsdf(color: MeshSurfaceProperty[RGBA])
  : UniversalPrtParameters = {
    // Tabulation is deferred to apply, using resolution 64 and 1000 samples.
    copy(brdf = UniversalPrtParameters.MeshSurfaceSHBrdfProvider.ColoredBrdf(
      color = color,
      UniversalPrtParameters.LambertBrdf,
      UniversalPrtParameters.defaultBsdfTableResolution,
      UniversalPrtParameters.defaultBsdfSampling
    ))
  }

  /** Set the BRDF to a lambert BRDF colored by the given color map.
    */
  def withColoredBsdf(color: MeshSurfaceProperty[RGBA], tabulationResolution: Int, tabulationSamples: Int)
  : UniversalPrtParameters = {
    copy(brdf = UniversalPrtParameters.MeshSurfaceSHBrdfProvider.ColoredBrdf(
      color = color,
      UniversalPrtParameters.LambertBrdf,
      tabulationResolution,
      tabulationSamples
    ))
  }

  /** Set the BRDF to the given colored version of the given source BRDF
    * The BRDF will be scaled according to the given color map.
    */
  def withColoredBsdf(
    color: MeshSurfaceProperty[RGBA],
    brdf: BRDF[Double],
    tabulationResolution: Int = UniversalPrtParameters.defaultBsdfTableResolution, tabulationSamples: Int = UniversalPrtParameters.defaultBsdfSampling
  ): UniversalPrtParameters = {
    // Only the source BRDF and table settings are stored here; the SH projection happens when the
    // provider is applied.
    copy(brdf = UniversalPrtParameters.MeshSurfaceSHBrdfProvider.ColoredBrdf(
      color, brdf, tabulationResolution, tabulationSamples
    ))
  }

  /** Set the BRDF to the given BRDF
    * The BRDF will be tabulated onto a sphere with the given resolution and the given number of samples for numerical integration.
    */
  def withConstantBsdf(
    brdf: GreyOrRGB[BRDF[Double]],
    tabulationResolution: Int = UniversalPrtParameters.defaultBsdfTableResolution, tabulationSamples: Int = UniversalPrtParameters.defaultBsdfSampling
  ): UniversalPrtParameters = {
    // Each grey or RGB channel is tabulated separately when the provider is applied, at the
    // shBands value current at that time.
    copy(brdf = UniversalPrtParameters.MeshSurfaceSHBrdfProvider.ConstantBrdf(
      brdf, tabulationResolution, tabulationSamples
    ))
  }

  /** Set the BRDF to the given SH BRDF */
  def withConstantBsdf(bsdf: GreyOrRGB[SHBrdf with SHBrdf.CosineTerm]): UniversalPrtParameters = {
    // No tabulation happens; the given SH BRDF is spread as a constant over the mesh
    // triangulation.
    copy(brdf = UniversalPrtParameters.MeshSurfaceSHBrdfProvider.ConstantSHBrdf(bsdf))
  }

  /** Set the BRDF to the given spatially varying SH BRDF */
  def withBsdf(bsdf: GreyOrRGB[MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]]): UniversalPrtParameters = {
    copy(brdf = UniversalPrtParameters.MeshSurfaceSHBrdfProvider.Custom(bsdf))
  }

  /**
   * Later calls win, so any BRDF or tangent space set before withDefaults is replaced by the
   * Lambert BRDF and a smooth arbitrary tangent space.
   */
  override def withDefaults: UniversalPrtParameters = super.withDefaults
    .withArbitraryTangentSpace()
    .withDefaultBsdf

  override def summary: ParameterSummary = {
    // Adds three entries to the inherited summary and replaces the SH band entry so it also shows
    // in high quality output. The BRDF entry is shown for multiple bounces only when the setup is
    // not single-bounce.
    super.summary.append(
      ParameterInfo("Surface Space Shading", outputIfMultipleBounces = false) -> surfaceSpaceShadingEnabled,
      ParameterInfo("Tangent Space", outputIfHighQuality = true) -> tangentSpace,
      ParameterInfo("BRDF", false, outputIfHighQuality = true, outputIfMultipleBounces = !isSingleBounce) -> brdf
    ).replace(
      ParameterInfo("Number of SH Bands", outputIfHighQuality = true) -> shBands
    )
  }
}

object UniversalPrtParameters {
  def default(mesh: TriangleMesh3D) = UniversalPrtParameters(mesh).withDefaults

  /**
   * Side length of the table an SH BRDF is tabulated onto.
   */
  lazy val defaultBsdfTableResolution: Int = 64
  /**
   * Number of sphere directions used for the numerical SH projection.
   */
  lazy val defaultBsdfSampling: Int = 1000

  lazy val defaultShBands: Int = 5

  /** Lambert BSDF with cosine term */
  lazy val lambertBsdfWithCosineTerm: SHBrdf with SHBrdf.CosineTerm =
    // Lazy, so it is computed once on first use and then shared by every instance that takes the
    // default BRDF.
    tabulateBsdf(LambertBrdf, defaultBsdfTableResolution, defaultBsdfSampling, defaultShBands)

  /** Projects the BRDF into SH using samples on a spherical grid and tabulates the result */
  private[UniversalPrtParameters] def tabulateBsdf(
    bsdf: BRDF[Double],
    tabulationResolution: Int,
    tabulationSampleCount: Int,
    shBands: Int
  ): SHBrdf with SHBrdf.CosineTerm = {
    // The sample count sets the grid density; more samples give a more accurate projection but
    // make this step slower.
    val vectorsOnUnitSphere = VectorsOnUnitSphere(tabulationSampleCount, VectorsOnUnitSphere.SphericalGrid)
    // Projection samples cover SH bands up to shBands, so the BRDF keeps only that angular detail.
    val shProjectionSamples = new SH.SHProjectionSamples(vectorsOnUnitSphere, shBands)
    // The cosine factor is folded into the projected BRDF, which is what the CosineTerm type
    // records.
    val shBrdfWithCosineTerm = SHBrdf.withCosineTerm(bsdf, shProjectionSamples)
    // The SH result is evaluated into a table, so later lookups use the table, not the projection.
    TabulatedSHBrdf(shBrdfWithCosineTerm, tabulationResolution)
  }

  /** Lambertian BRDF, constant albedo of 1
    */
  case object LambertBrdf extends BRDF[Double] {
    /**
     * The value 1/π does not depend on direction; integrating 1/π times the cosine over the
     * hemisphere gives 1, so the albedo is 1.
     */
    override def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double = 1.0 / math.Pi
  }

  /**
   * Turns the parameters into one SH BRDF per surface point for each grey or RGB channel.
   */
  trait MeshSurfaceSHBrdfProvider {
    def apply(parameters: UniversalPrtParameters): GreyOrRGB[MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]]
  }

  case object MeshSurfaceSHBrdfProvider {
    case class Custom(brdf: GreyOrRGB[MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]]) extends MeshSurfaceSHBrdfProvider {
      override def apply(parameters: UniversalPrtParameters): GreyOrRGB[MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]] = brdf
    }

    case class ConstantSHBrdf(brdf: GreyOrRGB[SHBrdf with SHBrdf.CosineTerm]) extends MeshSurfaceSHBrdfProvider {
      override def apply(parameters: UniversalPrtParameters): GreyOrRGB[MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]] = {
        // Each channel becomes a ConstantProperty, giving the same SH BRDF at every point of the
        // mesh triangulation.
        brdf.mapChannels(ConstantProperty(parameters.mesh.triangulation, _))
      }
    }

    case class ConstantBrdf(brdf: GreyOrRGB[BRDF[Double]], tableResolution: Int, tableSamples: Int) extends MeshSurfaceSHBrdfProvider {
      override def apply(parameters: UniversalPrtParameters): GreyOrRGB[MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]] = {
        val shBrdf = brdf.mapChannels(tabulateBsdf(_, tableResolution, tableSamples, parameters.shBands))
        // Once the channels are tabulated, the case is handled like an SH BRDF given directly.
        ConstantSHBrdf(shBrdf)(parameters)
      }
    }

    case class ColoredSHBrdf(color: MeshSurfaceProperty[RGBA], shBrdf: SHBrdf with SHBrdf.CosineTerm) extends MeshSurfaceSHBrdfProvider {
      override def apply(parameters: UniversalPrtParameters): GreyOrRGB[MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]] = {
        // Each channel scales every value of the single SH BRDF by that color component at the
        // surface point; for example, red 0.5 halves it in the red channel. Alpha is not used.
        val r = color.map(c => shBrdf.map(x => x * c.r))
        val g = color.map(c => shBrdf.map(x => x * c.g))
        val b = color.map(c => shBrdf.map(x => x * c.b))
        (r, g, b)
      }
    }

    case class ColoredBrdf(color: MeshSurfaceProperty[RGBA], brdf: BRDF[Double], tableResolution: Int, tableSamples: Int) extends MeshSurfaceSHBrdfProvider {
      override def apply(parameters: UniversalPrtParameters): GreyOrRGB[MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]] = {
        // The source BRDF is tabulated again on every apply call, at the parameters' current
        // shBands, before being colored.
        val shBrdf = tabulateBsdf(brdf, tableResolution, tableSamples, parameters.shBands)
        ColoredSHBrdf(color, shBrdf)(parameters)
      }
    }
  }

  trait TangentSpaceProvider {
    def apply(parameters: UniversalPrtParameters): TangentSpace
  }

  object TangentSpaceProvider {
    case class Custom(data: TangentSpace) extends TangentSpaceProvider {
      override def apply(parameters: UniversalPrtParameters): TangentSpace = data
    }

    case class Arbitrary(smoothTangents: Boolean) extends TangentSpaceProvider {
      /**
       * smoothTangents is passed through to TangentSpace.arbitrary together with the parameters'
       * mesh.
       */
      override def apply(parameters: UniversalPrtParameters): TangentSpace = TangentSpace.arbitrary(parameters.mesh, smoothTangents)
    }

    case class FromTexture(textureCoordinates: SurfacePointProperty[Point[_2D]], smoothTangents: Boolean) extends TangentSpaceProvider {
      /**
       * The texture coordinates must belong to this mesh, since both are combined to derive the
       * tangents.
       */
      override def apply(parameters: UniversalPrtParameters): TangentSpace = TangentSpace(textureCoordinates, parameters.mesh, smoothTangents)
    }
  }

}
