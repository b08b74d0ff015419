/*
 * Package-level helpers: a rectangle fill that writes shader colours into a render buffer, and an
 * implicit conversion from grey or per-channel spherical-harmonic coefficients to an RGB spherical
 * function.
 */
package faces.render.prt.render

import breeze.linalg.DenseVector
import faces.render.prt.functions.SphericalFunction
import faces.render.prt.{GreyOrRGB, Monochrome, RGBTuple}
import faces.render.prt.numerics.SH.{denseVectorToSHVector, project}
import scalismo.faces.color.RGB
import scalismo.faces.render.RenderBuffer

import scala.language.implicitConversions

package object utils {

  private[utils] def drawRectangle[A](x: Int, y: Int, w: Int, h: Int, z: Double, renderBuffer: RenderBuffer[A], shader: (Double, Double) => A): Unit = {
    for (i <- (0 until w).par; j <- 0 until h) {
      // The shader gets normalized offsets in [0,1); with w=4, i=2 it gets 0.5. Every pixel gets
      // the same depth z.
      renderBuffer.update(x + i, y + j, z, shader(i.toDouble / w, j.toDouble / h))
    }
  }

  implicit def coloredSHToSphericalFunction(sphericalHarmonics: GreyOrRGB[DenseVector[Double]]): SphericalFunction[RGB] = sphericalHarmonics match {
    case RGBTuple((r, g, b)) => SphericalFunction(v => {
      // The basis is projected once with red's band count and shared by all channels, so g and b
      // need the same length as r.
      val sh = project(v, r.bands)
      RGB(r.dot(sh), g.dot(sh), b.dot(sh))
    })
    case Monochrome(sh) => SphericalFunction(v => RGB.White * sh.valueAt(v))
  }
  
}
