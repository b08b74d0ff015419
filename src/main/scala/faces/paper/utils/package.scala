package faces.paper

import java.io.{File, FileOutputStream}

import breeze.linalg.{DenseVector, norm, normalize}
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.momo.MoMoCoefficients
import scalismo.utils.Random

package object utils {

  /**
    * Samples a direction in sample space with given radius around the origin
    *
    * @param radius     distance of sampled point from origin
    * @param components number of components for the multivariate normal
    * @return point on a sphere in sample space
    */
  def sampleOnSphere(radius: Double, components: Int = 100)(implicit rnd: Random): DenseVector[Double] = {
    // draws gaussian vectors until one is long enough to be normalized safely
    def sampleDirection(dim: Int): DenseVector[Double] = {
      // A normalised isotropic Gaussian draw is uniform on the sphere; the loop repeats only for
      // near-zero draws.
      var dir: DenseVector[Double] = null
      do {
        dir = DenseVector.fill(dim)(rnd.scalaRandom.nextGaussian())
      } while (norm(dir) < 1e-5)
      normalize(dir)
    }

    // Zero passes and yields the zero vector.
    require(radius >= 0, "Radius must be positive.")
    sampleDirection(components) * radius
  }


  /**
    * Samples a point in coefficient space with given radius around the origin in shape and color
    *
    * @param radius            distance of sampled point from origin
    * @param moMoCoefficients coefficients with proper dimensions.
    * @return point on a sphere in coefficient space with specified radius
    */
  def sampleOnSphere(radius: Double, moMoCoefficients: MoMoCoefficients)(implicit rnd: Random): MoMoCoefficients = {
    // Shape and color are each scaled to radius separately, so the combined vector has norm
    // radius·√2.
    moMoCoefficients.copy(
      shape = sampleOnSphere(radius, moMoCoefficients.shape.length),
      color = sampleOnSphere(radius, moMoCoefficients.color.length)
    )
  }

  /**
   * Scaled by the norm of white, so white against (0,0,0) scores 1.0.
   */
  def relativeError(px: RGB, pxGT: RGB): Double = (px-pxGT).norm / RGB.White.norm

  def relativeImageError(img: PixelImage[RGBA], imgGT: PixelImage[RGBA]): Double = {
    // Only pixels whose ground-truth alpha exceeds 0.5 count.
    val values = img.zip(imgGT)
      .toArray
      .filter(_._2.a > 0.5)
      .map(vv => relativeError(vv._1.toRGB, vv._2.toRGB))
    // With no such pixel this is 0/0, i.e. NaN.
    values.sum / values.length
  }

  // redirects the console output to log.txt inside dir
  def rerouteOut(dir: File): File = {
    val out = dir
    out.mkdirs()
    // Printed before the redirect, so the path still shows on the original console.
    println("writing output to: " + out.getAbsolutePath)
    // Buffered, but flushed at every line; only Scala's Console is redirected.
    val outStream = new java.io.PrintStream(new java.io.BufferedOutputStream(new FileOutputStream(new File(out,"log.txt"))), true)
    Console.setOut(outStream)
    out
  }
}
