/*
 * Holds a value either once for all colour channels or separately per red, green and blue channel,
 * with implicit conversions so that tuples, plain values and scalismo colours can stand in for it.
 * Per-channel operations map over whichever form is present, and combine zips two containers.
 * Helpers transpose a container of sequences and build scalismo spherical harmonics light from
 * three coefficient vectors.
 */
package faces.render

import breeze.linalg.DenseVector
import scalismo.faces.color.RGB
import scalismo.faces.parameters.SphericalHarmonicsLight
import scalismo.geometry.Vector

import scala.language.implicitConversions

package object prt {

  type Tuple3[+T] = (T, T, T)
  type TupleRGB[T] = RGBTuple[T]

  // definitions for white or colored light transport / lighting
  sealed trait GreyOrRGB[+A] {
    /**
     * Uses the red channel of an RGB value as its grey value rather than averaging the three
     * channels.
     */
    def projectToGrey: A = firstChannel
    def firstChannel: A
    def broadcastToRGB: Tuple3[A]
    def mapGreyOrRGB[R](f: A => R): GreyOrRGB[R] = mapChannels(f)
    def mapChannels[R](f: A => R): GreyOrRGB[R]
    def forAllChannels[R](f: A => Boolean): Boolean

    /**
      * zipping combiner of two GreyOrRGB
      *
      * will up-cast to RGB if any of the two is RGB
      */
    def combine[B, C](other: GreyOrRGB[B])(combiner: (A, B) => C): GreyOrRGB[C] = (this, other) match {
      // The result stays monochrome only when both sides are monochrome; otherwise the grey side
      // is broadcast, so Monochrome(10) combined with (1,2,3) by addition gives (11,12,13).
      case (Monochrome(a), Monochrome(b)) => Monochrome(combiner(a, b))
      case _ =>
        val rgbA = this.broadcastToRGB
        val rgbB = other.broadcastToRGB
        // The .r, .g and .b calls on plain tuples resolve through the implicit tuple-to-RGBTuple
        // conversion defined below.
        RGBTuple((combiner(rgbA.r, rgbB.r), combiner(rgbA.g, rgbB.g), combiner(rgbA.b, rgbB.b)))
    }
  }
  case class Monochrome[T](v: T) extends GreyOrRGB[T] {
    override def broadcastToRGB = (v, v, v)
    override def firstChannel = v
    override def mapChannels[R](f: (T) => R) = Monochrome(f(v))
    override def forAllChannels[R](f: (T) => Boolean): Boolean = f(v)
    implicit def value = v
  }
  case class RGBTuple[T](val rgb: Tuple3[T]) extends GreyOrRGB[T] {
    override def broadcastToRGB: Tuple3[T] = rgb
    override def firstChannel: T = rgb._1
    override def mapChannels[R](f: (T) => R): RGBTuple[R] = RGBTuple(mapRGB(f))
    def mapRGB[R](f: (T) => R): Tuple3[R] = (f(r), f(g), f(b))
    override def forAllChannels[R](f: (T) => Boolean): Boolean = if (f(r) && f(g) && f(b)) true else false
    def r = rgb._1
    def g = rgb._2
    def b = rgb._3

    /**
     * Narrows the return type to RGBTuple, because an RGB receiver always yields three channels.
     */
    override def combine[B, C](other: GreyOrRGB[B])(combiner: (T, B) => C): RGBTuple[C] = {
      val rgbB = other.broadcastToRGB
      RGBTuple((combiner(r, rgbB.r), combiner(g, rgbB.g), combiner(b, rgbB.b)))
    }
    implicit def value = rgb
  }

  implicit def tupleToGreyOrRGB[T](t: Tuple3[T]): RGBTuple[T] = RGBTuple(t)
  implicit def monoToGreyOrRGB[T](t: T): Monochrome[T] = Monochrome(t)

  implicit def rgbToTuple[T](t: RGBTuple[T]): Tuple3[T] = t.rgb

  implicit class GreyOrRGBTraversableUtils[T](greyOrRGB: GreyOrRGB[IndexedSeq[T]]) {
    def transpose: IndexedSeq[GreyOrRGB[T]] = greyOrRGB match {
      case Monochrome(v) => for (x <- v) yield Monochrome(x)
      case RGBTuple((r, g, b)) =>
        // Fails with IllegalArgumentException when the channel lengths differ, which stops zipped
        // from silently cutting them to the shortest.
        require(r.size == g.size && g.size == b.size, "Sizes must be equal.")
        (for ((a, b, c) <- (r, g, b).zipped) yield RGBTuple((a, b, c))).toIndexedSeq
    }
  }

  implicit def scalismoRGBToGreyOrRGB(color: RGB): GreyOrRGB[Double] = {
    // Uses exact equality, so a colour like (0.5,0.5,0.5) becomes Monochrome(0.5).
    if (color.r == color.g && color.g == color.b) Monochrome(color.r) else RGBTuple((color.r,color.g,color.b))
  }

  implicit def rgbSHVectorToScalismoLight(sh: Tuple3[DenseVector[Double]]): SphericalHarmonicsLight = {
    // Builds one 3-vector per coefficient index, taking the count from the red vector, so a
    // shorter green or blue vector makes the indexing throw.
    val coefficients = IndexedSeq.tabulate(sh.r.length)({i => Vector(sh.r(i), sh.g(i), sh.b(i))})
    SphericalHarmonicsLight(coefficients)
  }

}
