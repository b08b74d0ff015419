// Stand-in for scalismo-faces scalismo.faces.color: ColorSpaceOperations (vector-space operations on pixel
// values), ColorBlender (linear blending of two values) and HSV.
package scalismo.faces.color

import scalismo.geometry.{Point, _2D}

trait ColorSpaceOperations[A] {
  def add(a: A, b: A): A
  def multiply(a: A, b: A): A
  def dot(a: A, b: A): Double
  def scale(a: A, l: Double): A
  def zero: A
  def dimensionality: Int
}

object ColorSpaceOperations {
  implicit val doubleColorSpace: ColorSpaceOperations[Double] = new ColorSpaceOperations[Double] {
    def add(a: Double, b: Double): Double = a + b
    def multiply(a: Double, b: Double): Double = a * b
    def dot(a: Double, b: Double): Double = a * b
    def scale(a: Double, l: Double): Double = a * l
    def zero: Double = 0.0
    def dimensionality: Int = 1
  }
}

/** blend(a, b, l) = l * a + (1 - l) * b. */
trait ColorBlender[A] {
  def blend(a: A, b: A, l: Double): A
}

private[color] trait ColorBlenderFromColorSpace {
  implicit def fromColorSpace[A](implicit ops: ColorSpaceOperations[A]): ColorBlender[A] = new ColorBlender[A] {
    def blend(a: A, b: A, l: Double): A = ops.add(ops.scale(a, l), ops.scale(b, 1.0 - l))
  }
}

object ColorBlender extends ColorBlenderFromColorSpace {
  implicit val point2DBlender: ColorBlender[Point[_2D]] = new ColorBlender[Point[_2D]] {
    def blend(a: Point[_2D], b: Point[_2D], l: Double): Point[_2D] = Point(l * a.x + (1 - l) * b.x, l * a.y + (1 - l) * b.y)
  }
}

/** Hue h in radians, saturation and value in [0, 1]. */
case class HSV(h: Double, s: Double, v: Double) {
  def toRGB: RGB = {
    val hd = ((h / (math.Pi / 3)) % 6 + 6) % 6
    val c = v * s
    val x = c * (1 - math.abs(hd % 2 - 1))
    val m = v - c
    val (r, g, b) = hd.toInt match {
      case 0 => (c, x, 0.0) case 1 => (x, c, 0.0) case 2 => (0.0, c, x)
      case 3 => (0.0, x, c) case 4 => (x, 0.0, c) case _ => (c, 0.0, x)
    }
    RGB(r + m, g + m, b + m)
  }
}
