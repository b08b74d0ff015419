// Stand-in for scalismo-faces scalismo.faces.color.RGBA: an RGB colour with alpha, double channels.
package scalismo.faces.color

import scalismo.numerics.ValueInterpolator

case class RGBA(r: Double, g: Double, b: Double, a: Double) {
  def +(c: RGBA): RGBA = RGBA(r + c.r, g + c.g, b + c.b, a + c.a)
  def -(c: RGBA): RGBA = RGBA(r - c.r, g - c.g, b - c.b, a - c.a)
  def *(f: Double): RGBA = RGBA(r * f, g * f, b * f, a * f)
  def /(f: Double): RGBA = RGBA(r / f, g / f, b / f, a / f)
  def toRGB: RGB = RGB(r, g, b)
  def noAlpha: RGBA = copy(a = 1.0)
  def clamped: RGBA = map(v => math.max(0.0, math.min(1.0, v)))
  def gray: Double = (r + g + b) / 3.0
  /** f on all four channels. */
  def map(f: Double => Double): RGBA = RGBA(f(r), f(g), f(b), f(a))
  def toAWTColor: java.awt.Color = { val c = clamped; new java.awt.Color(c.r.toFloat, c.g.toFloat, c.b.toFloat, c.a.toFloat) }
}

object RGBA {
  val White = RGBA(1, 1, 1, 1)
  val Black = RGBA(0, 0, 0, 1)
  val WhiteTransparent = RGBA(1, 1, 1, 0)
  val BlackTransparent = RGBA(0, 0, 0, 0)
  def apply(r: Double, g: Double, b: Double): RGBA = RGBA(r, g, b, 1.0)
  def apply(gray: Double): RGBA = RGBA(gray, gray, gray, 1.0)
  def apply(gray: Double, a: Double): RGBA = RGBA(gray, gray, gray, a)
  def apply(rgb: RGB, a: Double): RGBA = RGBA(rgb.r, rgb.g, rgb.b, a)
  def apply(rgb: RGB): RGBA = RGBA(rgb.r, rgb.g, rgb.b, 1.0)

  implicit object RGBAOperations extends ColorSpaceOperations[RGBA] {
    def add(a: RGBA, b: RGBA): RGBA = a + b
    def multiply(a: RGBA, b: RGBA): RGBA = RGBA(a.r * b.r, a.g * b.g, a.b * b.b, a.a * b.a)
    def dot(a: RGBA, b: RGBA): Double = a.r * b.r + a.g * b.g + a.b * b.b + a.a * b.a
    def scale(a: RGBA, l: Double): RGBA = a * l
    def zero: RGBA = BlackTransparent
    def dimensionality: Int = 4
  }

  /** l * obj1 + (1 - l) * obj2, alpha included. */
  implicit object RGBAInterpolator extends ValueInterpolator[RGBA] {
    def blend(obj1: RGBA, obj2: RGBA, l: Double): RGBA = obj1 * l + obj2 * (1.0 - l)
  }
}
