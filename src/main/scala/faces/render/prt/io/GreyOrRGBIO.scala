/*
 * Serializes a GreyOrRGB value as a boolean flag, false for one grey value and true for three
 * channel values, followed by those values written through the element codec io.
 */
package faces.render.prt.io

import java.io._

import faces.render.prt.{GreyOrRGB, Monochrome, RGBTuple}
import faces.render.prt.{monoToGreyOrRGB, tupleToGreyOrRGB}

/** serialization implementation for monochrome or RGB values */
class GreyOrRGBIO[A](implicit io : IOImplementation[A]) extends IOImplementation[GreyOrRGB[A]] {

  override def read(stream : DataInputStream) : GreyOrRGB[A] = {
    if (stream.readBoolean()) {
      (io.read(stream), io.read(stream), io.read(stream))
    } else {
      // The type ascription lets the imported conversion wrap the single value as monochrome;
      // reads consume values in the same order write produced them.
      io.read(stream) : GreyOrRGB[A]
    }
  }

  override def write(stream : DataOutputStream, data : GreyOrRGB[A]) : Unit = {
    data match {
      case Monochrome(v) =>
        stream.writeBoolean(false)
        io.write(stream, v)
      case RGBTuple((r, g, b)) =>
        stream.writeBoolean(true)
        io.write(stream, r)
        io.write(stream, g)
        io.write(stream, b)
    }
  }

}

object GreyOrRGBIO {
  /** creates an instance on-demand */
  def get[A](implicit io : IOImplementation[A]) : GreyOrRGBIO[A] = new GreyOrRGBIO[A]
}
