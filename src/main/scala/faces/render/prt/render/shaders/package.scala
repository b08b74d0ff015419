package faces.render.prt.render

import breeze.linalg.DenseVector
import faces.render.prt.{GreyOrRGB, tupleToGreyOrRGB}
import faces.render.prt.numerics.SH.denseVectorToSHVector
import faces.render.prt.transfersimulation.{Transfer, TransferSingleBounce}
import scalismo.faces.color.RGBA
import scalismo.mesh.SurfacePointProperty

package object shaders {

  /**
   * Bsdf expressed in Spherical Harmonics.
   */
  private[shaders] type TBsdfSh = DenseVector[Double]

  /**
   * Light expressed in Spherical Harmonics.
   */
  private[shaders] type TLightSh = DenseVector[Double]

  /*
   * Light measured at the surface of an object, expressed in Spherical Harmonics (per point on the object's
   * surface). Mathematically equivalent to [[TLightSh]].
   */
  private[shaders] type TLocalLightSh = SurfacePointProperty[DenseVector[Double]]

  /*
   * Spectrum of light as it arrives at the object's surface. It is expressed in Spherical Harmonics (per point
   * on the object's surface). Equivalent to [[TLocalLightSh]], but outgoing/incidence is distinguishable.
   */
  private[shaders] type TIncidentLight = SurfacePointProperty[DenseVector[Double]]

  /**
   * Maps light from the environment to light that arrives at the object's surface (per point).
   *
   * @note Since there is no interaction of light between different colour channels, light transfer can be applied
   *       separately on each channel.
   * @param transfer Transfer function from the environment to the object's surface (per point).
   * @param light Light that shines on the object from the environment.
   * @return Light that arrives at the object's surface (per point).
   */
  private[shaders] def transferLight(
                                      transfer: GreyOrRGB[Transfer],
                                      light:    GreyOrRGB[TLightSh]
                                    ): GreyOrRGB[TIncidentLight] =
    // Each transfer channel is applied only to its paired light channel. Channels never mix, so
    // they can be handled one at a time.
    transfer.combine(light)((t: Transfer, l: TLightSh) => t.transferLight(l))

  /**
   * This follows the same per-channel pairing as transferLight, but takes light that is already
   * given per surface point and uses single-bounce transfer.
   */
  private[shaders] def transferLocalLight(transfer: GreyOrRGB[TransferSingleBounce], light: GreyOrRGB[TLocalLightSh]): GreyOrRGB[TIncidentLight] =
    transfer.combine(light)((t: TransferSingleBounce, l: TLocalLightSh) => t.transferLocalLight(l))

  /**
   * Convolves incident light with the BRDF to produce RGB colour for rendering.
   *
   * @note Light transport through a surface causes the different colour channels to interact with each other. This
   *       means the simple dot product can't be applied for colour images but that convolution has to be performed
   *       on each channel separately.
   * @note This method works for all combinations of input greyscale/colour light and BRDF.
   * @param incidentLight Light that arrives at the object's surface (per point, in SH).
   * @param brdf BRDF (per point, in SH).
   * @return RGB colour value.
   */
  private[shaders] def convolveLight(
                                      incidentLight: GreyOrRGB[TLightSh],
                                      brdf:          GreyOrRGB[TBsdfSh]
                                    ): RGBA = {
    // broadcastToRGB turns the per-channel results into an RGB triple for every combination of
    // grey and colour inputs.
    val color: (Double, Double, Double) = incidentLight.combine(brdf)((l: DenseVector[Double], b: DenseVector[Double]) => {
      // Coefficients are indexed band by band, so truncating to the shorter vector drops only the
      // higher bands. For example, 9 light coefficients (3 bands) against 4 BRDF coefficients (2
      // bands) use the first 4 of each.
      if (l.length != b.length) {
        // lengths differ: only the common leading coefficients are used
        val minLength = l.length min b.length
        l(0 until minLength) dot b(0 until minLength)
      } else {
        l dot b
      }

    }).broadcastToRGB
    // Alpha is fixed at 1.0, so the shaded colour is always opaque.
    RGBA(color.r, color.g, color.b, 1.0)
  }

  /**
   * Only the first channel is inspected, so all channels are expected to carry the same number of
   * bands.
   */
  private[shaders] def getShBands(sh: GreyOrRGB[DenseVector[Double]]): Int = {
    sh.firstChannel.bands
  }

}
