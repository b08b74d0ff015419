// Stand-in for scalismo-faces scalismo.faces.color.RGB: an RGB colour with double channels.
package scalismo.faces.color

import scalismo.geometry.{Vector, _3D}

case class RGB(r: Double, g: Double, b: Double) {
  def +(c: RGB): RGB = RGB(r + c.r, g + c.g, b + c.b)
  def -(c: RGB): RGB = RGB(r - c.r, g - c.g, b - c.b)
  def *(f: Double): RGB = RGB(r * f, g * f, b * f)
  def norm: Double = math.sqrt(r * r + g * g + b * b)
  /** Rec. 709 luma weights. */
  def luminance: Double = 0.2126 * r + 0.7152 * g + 0.0722 * b
  def toVector: Vector[_3D] = Vector(r, g, b)
  def toRGBA: RGBA = RGBA(r, g, b, 1.0)
  /** `over` composited onto this colour with over's alpha. */
  def blend(over: RGBA): RGB = this * (1.0 - over.a) + over.toRGB * over.a
}

object RGB {
  val White = RGB(1, 1, 1)
  val Black = RGB(0, 0, 0)
  def apply(gray: Double): RGB = RGB(gray, gray, gray)

  implicit object RGBOperations extends ColorSpaceOperations[RGB] {
    def add(a: RGB, b: RGB): RGB = a + b
    def multiply(a: RGB, b: RGB): RGB = RGB(a.r * b.r, a.g * b.g, a.b * b.b)
    def dot(a: RGB, b: RGB): Double = a.r * b.r + a.g * b.g + a.b * b.b
    def scale(a: RGB, l: Double): RGB = a * l
    def zero: RGB = Black
    def dimensionality: Int = 3
  }

  object RGBComponents {
    /** Channel 0 = r, 1 = g, 2 = b. */
    def component(c: RGB, channel: Int): Double = channel match { case 0 => c.r case 1 => c.g case 2 => c.b }
  }
}
