package faces.paper.utils

import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage

object RGBsRGBConversion {

  /**
   * Inverse sRGB curve, linear up to 0.04045; e.g. 0.5 maps to ((0.5+0.055)/1.055)^2.4 ≈ 0.214.
   */
  def transformChannelToLinear(c: Double): Double = {
    if (c <= 0.04045) {
      c / 12.92
    } else {
      math.pow((c + 0.055) / 1.055, 2.4)
    }
  }

  /**
   * 0.0031308 is 0.04045/12.92, so the branch switch matches the inverse curve; e.g. 0.214 maps
   * back to about 0.5.
   */
  def transformChannelTosRGB(c: Double): Double = {
    if (c <= 0.0031308) {
      12.92 * c
    } else {
      1.055 * math.pow(c, 1.0 / 2.4) - 0.055
    }
  }

  /** Convert an sRGB color to linear RGB color
    *
    * based on https://en.wikipedia.org/wiki/SRGB#The_reverse_transformation
    */
  def toLinear(srgb: RGB): RGB = {
    RGB(
      transformChannelToLinear(srgb.r),
      transformChannelToLinear(srgb.g),
      transformChannelToLinear(srgb.b)
    )
  }

  /** Convert an sRGB color to linear RGB color
    *
    * based on https://en.wikipedia.org/wiki/SRGB#The_reverse_transformation
    */
  def toLinear(srgba: RGBA): RGBA = RGBA(toLinear(srgba.toRGB), srgba.a)

  /** Convert an sRGB color to linear RGB color
    *
    * based on https://en.wikipedia.org/wiki/SRGB#The_reverse_transformation
    */
  def toLinear(img: PixelImage[RGBA]): PixelImage[RGBA] = img.map(px => toLinear(px))

  /** Convert a linear RGB color to an sRGB color
    *
    * based on https://en.wikipedia.org/wiki/SRGB#The_forward_transformation_.28CIE_xyY_or_CIE_XYZ_to_sRGB.29
    */
  def toSRGB(rgbLinear: RGB): RGB = {
    // Only the three colour channels are curved; the RGBA overloads pass alpha through unchanged.
    RGB(
      transformChannelTosRGB(rgbLinear.r),
      transformChannelTosRGB(rgbLinear.g),
      transformChannelTosRGB(rgbLinear.b)
    )

  }

  /** Convert a linear RGB color to an sRGB color
    *
    * based on https://en.wikipedia.org/wiki/SRGB#The_forward_transformation_.28CIE_xyY_or_CIE_XYZ_to_sRGB.29
    */
  def toSRGB(rgbaLinear: RGBA): RGBA = RGBA(toSRGB(rgbaLinear.toRGB),rgbaLinear.a)

  /** Convert a linear RGB color to an sRGB color
    *
    * based on https://en.wikipedia.org/wiki/SRGB#The_forward_transformation_.28CIE_xyY_or_CIE_XYZ_to_sRGB.29
    */
  def toSRGB(img: PixelImage[RGBA]): PixelImage[RGBA] = img.map(px => toSRGB(px))

  /**
   * Value classes, so .sRGB and .linear add no wrapper allocation; a round trip returns the input
   * up to rounding.
   */
  implicit class RGBExtension(val rgb: RGB) extends AnyVal {
    def sRGB: RGB = toSRGB(rgb)

    def linear: RGB = toLinear(rgb)
  }

  implicit class RGBAExtension(val rgb: RGBA) extends AnyVal {
    def sRGB: RGBA = toSRGB(rgb)
    def linear: RGBA = toLinear(rgb)
  }

  implicit class PixelImageRGBExtension(val img: PixelImage[RGBA]) extends AnyVal {
    def sRGB: PixelImage[RGBA] = toSRGB(img)
    def linear: PixelImage[RGBA] = toLinear(img)
  }

}
