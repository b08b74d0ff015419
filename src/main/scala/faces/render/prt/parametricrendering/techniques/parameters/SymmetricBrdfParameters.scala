package faces.render.prt.parametricrendering.techniques.parameters

import breeze.linalg.DenseVector
import faces.render.prt.numerics.SH.SHProjectionSamples
import faces.render.prt.parametricrendering.{ParameterInfo, TechniqueParameters}
import faces.render.prt._
import scalismo.faces.color.RGBA
import scalismo.mesh.{ConstantProperty, MeshSurfaceProperty}

/**
 * A trait that provides additional parameters for handling materials (Bidirectional Reflectance Distribution Functions)
 * that are not uniform for the whole mesh. This trait handles only symmetrical BRDFs.
 */
trait SymmetricBrdfParameters extends TechniqueParameters with BounceParameters {

  def brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]]
  def withSymmetricBrdf(brdf: GreyOrRGB[MeshSurfaceProperty[DenseVector[Double]]]): TThis

  def withDefaultBrdf: TThis = {
    withSymmetricBrdf(monoToGreyOrRGB(ConstantProperty(mesh.triangulation, SymmetricBrdfParameters.lambertKernel)))
  }
  def withColoredBrdf(color: MeshSurfaceProperty[RGBA]): TThis = {
    // A sharpness of 1.0 takes the precomputed Lambert kernel, so no numerical projection runs.
    withColoredBrdf(color, 1.0)
  }
  def withColoredBrdf(color: MeshSurfaceProperty[RGBA], brdfSharpness: Double): TThis = {
    withColoredBrdf(color, SymmetricBrdfParameters.getBrdfConvolutionKernel(brdfSharpness, shBands))
  }
  def withColoredBrdf(color: MeshSurfaceProperty[RGBA], kernel: DenseVector[Double]): TThis = {
    val coloredKernel = SymmetricBrdfParameters.ColoredKernel(kernel)
    val brdfR = color.map(coloredKernel.red)
    val brdfG = color.map(coloredKernel.green)
    val brdfB = color.map(coloredKernel.blue)
    withSymmetricBrdf(tupleToGreyOrRGB((brdfR, brdfG, brdfB)))
  }

  /**
   * Returns the properties of this instance in a formatted and cleaned-up form. This method can be used to get to know
   * what is actually configured in this configuration object.
   */
  override def summary = {
    // Both entries count only when light bounces more than once.
    val brdfTypeInfo = ParameterInfo[String]("BRDF Type", isRelevant = !isSingleBounce)
    val brdfHashInfo = ParameterInfo[Int]("BRDF Hash", isRelevant = !isSingleBounce, isHumanReadable = false)
    super.summary.append(
      brdfTypeInfo -> brdf.mapChannels(f => f.getClass.getSimpleName),
      brdfHashInfo -> brdf.hashCode()
    )
  }

}
object SymmetricBrdfParameters {

  /**
   * Has the SH convolution kernel of the Lambertian BRDF.
   */
  val lambertKernel = {
    val b1 = 1.0
    val b2 = 0.66625
    val b3 = 0.2490625
    val b4 = 0.0014574252
    val b5 = -0.04387622679
    // Band l repeats its coefficient 2l+1 times: 1+3+5+7+9 = 25 entries.
    DenseVector[Double](
      b1,
      b2, b2, b2,
      b3, b3, b3, b3, b3,
      b4, b4, b4, b4, b4, b4, b4,
      b5, b5, b5, b5, b5, b5, b5, b5, b5)
  }

  /**
   * Calculates the convolution kernel in the SH-domain for the common Phong kernel of the form cos(theta)^s.
   *
   * @param brdfSharpness The exponent in the Phong model-kernel (cos(theta)^s).
   *                      Specifies the shape and thus sharpness of the reflection from the surface.
   *                      Higher values result in less light scattered, a shinier appearance.
   *                      Must always be greater than zero. A value of 1.0 is perfectly diffuse (Lambertian) reflection.
   * @param shBands       The number of SH bands to use.
   */
  def getBrdfConvolutionKernel(brdfSharpness: Double, shBands: Int): DenseVector[Double] = {
    require(brdfSharpness > 0, "BrdfSharpness should be a positive number.")
    // The precomputed kernel is returned whatever shBands is, so it always has 25 entries, five
    // bands.
    if (brdfSharpness == 1.0) {
      lambertKernel // precomputed kernel for a sharpness of 1.0
    } else {
      // Clamping cos(theta) at 0 cuts off the back hemisphere; without it a negative base with a
      // fractional exponent would make math.pow return NaN.
      val kernel: Double => Double = theta => math.pow(math.max(math.cos(theta), 0), brdfSharpness)
      // Projection uses 1000 integration samples.
      val kernelSh = numerics.SH.projectZH(kernel, SHProjectionSamples(1000, shBands)).asConvolution
      // Dividing by the band-0 coefficient makes the first entry 1.0, matching b1 of
      // lambertKernel, so only the relative falloff across bands is kept.
      kernelSh / kernelSh(0) // Normalized so that the first coefficient is 1.0
    }
  }

  /**
   * A class to handle the colored versions of single-band (e.g. Phong) kernels. The kernel is scaled
   * separately for each channel.
   *
   * @param kernel The kernel to use (already band-limited).
   */
  private case class ColoredKernel(kernel: DenseVector[Double]) {

    /** Scales the kernel by the red channel. */
    case object red extends (RGBA => DenseVector[Double]) {
      /**
       * Only the red channel is used and alpha is ignored; r = 0.5 halves every coefficient.
       */
      def apply(v1: RGBA) = kernel * v1.r
    }

    /** Scales the kernel by the green channel. */
    case object green extends (RGBA => DenseVector[Double]) {
      def apply(v1: RGBA) = kernel * v1.g
    }

    /** Scales the kernel by the blue channel. */
    case object blue extends (RGBA => DenseVector[Double]) {
      def apply(v1: RGBA) = kernel * v1.b
    }

  }

}
