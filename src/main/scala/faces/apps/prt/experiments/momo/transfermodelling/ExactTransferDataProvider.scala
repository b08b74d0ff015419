package faces.apps.prt.experiments.momo.transfermodelling

import faces.render.prt.render.brdf.SHBrdf
import faces.render.prt.render.brdf.SHBrdf.CosineTerm
import faces.render.prt.transfersimulation._
import faces.render.prt.utils._
import scalismo.faces.momo.{MoMo, MoMoCoefficients}

/**
  * Provider that exactly computes transfer information during call of the creation method.
  *
  * @param momo MoMo instance
  * @param bsdf transfer function evaluation model, will be scaled by reflection coefficient
  * @param bounces number of bounces to use
  * @param sampleCountSqrt square root of number of samples to use for transfer evaluation
  */
case class ExactTransferDataProvider(momo: MoMo, bsdf: SHBrdf with CosineTerm, bounces: Int, sampleCountSqrt: Int) extends TransferDataProvider with TransferDataProviderHelper {
  /**
   * Everything is simulated anew on each call, so cost grows with sample count and bounces.
   */
  override def apply(coefficients: MoMoCoefficients) = {
    val mesh = momo.instance(coefficients)

    // Sample count is the square of sampleCountSqrt, e.g. 16 gives 256 samples.
    val raycastData = OcclusionInformation.forMesh(mesh.shape, sampleCountSqrt*sampleCountSqrt)
    val tangentSpace = TangentSpace.arbitrary(mesh.shape)
    // Scales the BRDF by each vertex color's luminance, so lower-luminance vertices get a
    // proportionally smaller BRDF.
    val bsdfProperty = mesh.color.map(c => bsdf.map(x => x * c.toRGB.luminance))
    val generator = new UniversalPrtSimulator(mesh.shape, raycastData, bounces, 5, bsdfProperty, tangentSpace)

    Transfer.toSurfacePointProperty(generator.simulate())
  }
}
