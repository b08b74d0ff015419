/*
 * Measures how far two renderings of one fixed mean face mesh differ: one from the default
 * rendering model's renderer and one local vertex-color rendering. Pair renderers render both for
 * the same parameters and zip them pixel by pixel, and ImageComparison reduces each pair to a mean
 * RGB distance over visible pixels. The main method first renders 1000 randomly selected
 * environment maps, sorts them by distance, writes the extremes to disk and plots the distances.
 * It then renders an ambient white light, and finally sweeps a directed light over a range of
 * angles and plots distance against angle. The mesh, the renderers and the seeded random generator
 * are object-level values that every step shares.
 */
package faces.paper.figures.old

import java.io.File

import faces.apps.prt.transferrenderer.EnvironmentMaps
import faces.paper.model.DefaultRenderingModel
import faces.render.prt.numerics.SH.SHProjectionSamples
import org.sameersingh.scalaplot.Implicits._
import org.sameersingh.scalaplot.XYData
import scalismo.faces.color.RGBA
import scalismo.faces.deluminate.SphericalHarmonicsOptimizer
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.image.PixelImage.implicits._
import scalismo.faces.io.{PixelImageIO, RenderParameterIO}
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.numerics.SphericalHarmonics
import scalismo.faces.parameters._
import scalismo.faces.sampling.face.{ParametricImageRenderer, ParametricModel}
import scalismo.geometry.{Vector, _3D}
import scalismo.mesh.TriangleMesh3D
import scalismo.utils.Random

/**
  * Compares physically based and local renderings of the mean face under directed and realistic illuminations.
  *
  * Procedure:
  * - fixed model renderer: model that returns a constant mesh, independent of shape/color parameters (= mean)
  * - render pairs (physically based, local) for realistic environment maps and for single light directions
  * - measure the mean pixelwise distance of each pair and plot it
  */

// fixed mesh model that does not depend on parameters
case class FixedMeshRenderer(mesh: VertexColorMesh3D) extends ParametricModel with ParametricImageRenderer[RGBA]{
  /**
   * Ignores the parameters and always returns the same mesh, so shape and color coefficients have
   * no effect.
   */
  override def instance(parameters: RenderParameter): VertexColorMesh3D = mesh
  /**
   * The transparent black background leaves alpha at 0 wherever the face does not cover the image,
   * which is what evaluatePairPerVisiblePixel uses to skip background pixels.
   */
  override def renderImage(param: RenderParameter): PixelImage[RGBA] = ParametricRenderer.renderParameterVertexColorMesh(param, mesh, RGBA.BlackTransparent)
}

/**
 * Produces, at each pixel, the values of two renderings made with the same parameters.
 */
trait PairRenderer[A] extends ParametricImageRenderer[(A,A)] {
  override def renderImage(parameters: RenderParameter): PixelImage[(A,A)]
}

case class SimplePairRenderer(r1: ParametricImageRenderer[RGBA], r2: ParametricImageRenderer[RGBA]) extends PairRenderer[RGBA] {
  override def renderImage(parameters: RenderParameter): PixelImage[(RGBA,RGBA)] = {
    // Renders both images with identical parameters, so pixel (i, j) of the result pairs r1's and
    // r2's value at that position.
    r1.renderImage(parameters) zip r2.renderImage(parameters)
  }
}

/**
 * The implicit Random feeds both the optimizer and the surface sampling, so results depend on its
 * state when renderImage is called.
 */
case class OptimizedPairRenderer(pbRenderer: ParametricImageRenderer[RGBA], localRenderer: ParametricImageRenderer[RGBA] with ParametricModel, nSamples: Int)(implicit rnd: Random) extends PairRenderer[RGBA] {
  override def renderImage(param: RenderParameter): PixelImage[(RGBA, RGBA)] = {
    val renderingPb = pbRenderer.renderImage(param)
    // Fits a spherical harmonics light for the local renderer so that its output matches the
    // physically based image.
    val opt = SphericalHarmonicsOptimizer(localRenderer, renderingPb, rnd)
    val sampler = (mesh: TriangleMesh3D) => {
      // Draws nSamples uniformly distributed surface points, which the optimizer uses when fitting
      // the light.
      scalismo.faces.mesh.MeshSurfaceSampling.sampleUniformlyOnSurface(nSamples)(mesh, rnd)
    }
    val estimatedLight = opt.optimize(param, sampler)
    // Re-renders locally with the fitted light, so the pair shows what the local model cannot
    // reproduce even after adjusting the illumination.
    val rendering = localRenderer.renderImage(param.withEnvironmentMap(estimatedLight))
    renderingPb zip rendering
  }
}

object ImageComparison {
  // mean euclidean RGB distance over all pixels that are visible in the first image
  def evaluatePairPerVisiblePixel(a: PixelImage[RGBA], b: PixelImage[RGBA]): Double = {
    // Throws IllegalArgumentException on a size mismatch, before any pixel is read.
    require(a.width == b.width && a.height == b.height, "image sizes must match.")
    var numberOfVisiblePixels = 0
    var d = 0.0
    var i = 0
    while (i < a.width) {
      var j = 0
      while (j < a.height) {
        val pa = a(i, j)
        val pb = b(i, j)
        // Visibility is decided by the first image's alpha only; the alpha of the second image is
        // ignored.
        if (pa.a > 0.0) {
          numberOfVisiblePixels += 1
          d += math.sqrt((pa.r - pb.r) * (pa.r - pb.r) + (pa.g - pb.g) * (pa.g - pb.g) + (pa.b - pb.b) * (pa.b - pb.b))
        }
        j += 1
      }
      i += 1
    }
    // Example: two visible pixels with distances 0.1 and 0.3 give 0.2. With no visible pixel this
    // is 0.0 / 0, which yields NaN.
    d / numberOfVisiblePixels
  }
}

object PlotIlluminationDirectionInfluence {
  val shOrder = 3
  /**
   * 3 bands mean 3² = 9 basis functions.
   */
  val shSamples = SHProjectionSamples(10000, shOrder)
  /**
   * A fixed seed makes the random draws start from the same state on every run.
   */
  implicit val rnd = scalismo.utils.Random(1024L)
  val out = "/home/jdoe/DriveBox/DriveBox/PhD/paper/prt/images/differenceLocalGlobalIllumination/"

  /**
   * Both .get calls throw if the file cannot be read or the mesh carries no vertex colors.
   */
  val mean = MSHMeshIO.read(new File("/export/faces/model/model2012.2/reference/mean2012_l6_bfm.msh.gz")).get.vertexColorMesh.get
  /**
   * Both renderers use the same mean mesh, so any difference between them comes from the rendering
   * method, not the geometry.
   */
  val pbRenderer = DefaultRenderingModel.getRenderer(mean.shape, mean.color)
  val localRenderer = FixedMeshRenderer(mean)

  val pairRenderer = SimplePairRenderer(pbRenderer, localRenderer)

  val pairRendererOpt = OptimizedPairRenderer(pbRenderer, localRenderer, 20000)

  def writePair(a: PixelImage[RGBA], b: PixelImage[RGBA], name: String): Unit = {
    // Each .get rethrows a failed write; the three outputs share the name prefix and differ only
    // in their suffixes.
    PixelImageIO.write(a, new File(s"${name}_PB.png"))(BufferedImageConverter.ConverterRGBA).get
    PixelImageIO.write(b, new File(s"${name}_Local.png"))(BufferedImageConverter.ConverterRGBA).get
    // sum of RGB differences as grayscale image
    PixelImageIO.write((a - b).map(c => c.r + c.g + c.b), new File(s"${name}_DifferenceMagnitude.png"))(BufferedImageConverter.ConverterDouble).get
  }

  def renderPairForDirection(lightDirection: Vector[_3D], param: RenderParameter): PixelImage[(RGBA, RGBA)] = {
    // Turns the direction into a bright directed environment map, then renders both images under
    // it.
    val lightBright = EnvironmentMaps.makeBrightIlluminationDirected(lightDirection)
    pairRenderer.renderImage(param.withEnvironmentMap(lightBright))
  }

  /**
   * Sums the three color channels of linear-band coefficients 1 to 3 and divides each by N1 over
   * its Lambert kernel value. Index 1 maps to y, 2 to z and 3 to x before normalizing. Example: if
   * only coefficient 3 is nonzero, the result is (±1, 0, 0), with the sign following the sum.
   */
  def directionFromSH(shl: SphericalHarmonicsLight): Vector[_3D] = {
    // pre-convolution analysis

    // take the linear Spherical Harmonics Coefficients
    val c1: Double = shl.coefficients(1).x + shl.coefficients(1).y + shl.coefficients(1).z
    val c2: Double = shl.coefficients(2).x + shl.coefficients(2).y + shl.coefficients(2).z
    val c3: Double = shl.coefficients(3).x + shl.coefficients(3).y + shl.coefficients(3).z

    // direction vector is (x,y,z):
    val y = c1 * SphericalHarmonics.N1 / SphericalHarmonicsLight.lambertKernel(1)
    val z = c2 * SphericalHarmonics.N1 / SphericalHarmonicsLight.lambertKernel(2)
    val x = c3 * SphericalHarmonics.N1 / SphericalHarmonicsLight.lambertKernel(3)

    Vector(x,y,z).normalize
  }

  def main(args: Array[String]) {

    val param = RenderParameter.defaultSquare

    def renderRandomRealisticLight(param: RenderParameter, i: Int) = {
      // render random realistic illumination
      val (lightRealRandom,originalRPS: RenderParameter,fileRandom) = EnvironmentMaps.selectRandomEnvMap()
      val paramRealistic = param.withEnvironmentMap(lightRealRandom)
      val mainDir = directionFromSH(lightRealRandom)

      val p = pairRenderer.renderImage(originalRPS)
      val a = p.map(_._1)
      val b = p.map(_._2)
      writePair(a,b,s"/tmp/rendering_realistic_$i")
      (ImageComparison.evaluatePairPerVisiblePixel(a,b), mainDir, fileRandom, paramRealistic, originalRPS)
    }

    // realistic illuminations
    val realisticData = 0.until(1000).par.map(i => renderRandomRealisticLight(param, i)).filter(el => math.abs(el._5.pose.yaw) < 1.5)
      .map(el => {
        // Reshapes each tuple to (distance, atan2(x, z), asin(-y), file, parameters). Sorting
        // ascending by distance makes head the lowest and takeRight(5) the five highest.
        println(s"${el._1}, ${math.atan2(el._2.x, el._2.z)}, ${math.asin(-el._2.y)}, ${el._3.getName}")
        (el._1,math.atan2(el._2.x,el._2.z),math.asin(-el._2.y),el._3,el._5)
      }).toIndexedSeq.sortBy(_._1)

    // lowest and highest distance images to file

    val lowestPixelDifference = realisticData.head

    val highestPixelDifferences = realisticData.takeRight(5)

    for ((highestPixelDifference, idx) <- highestPixelDifferences.zipWithIndex) {
      println(s"$idx lowest pixel difference", lowestPixelDifference)
      println(s"$idx highest pixel difference", highestPixelDifference)
      // copy used rps file to output location
      val rpsOrig = highestPixelDifference._5
      val origName = highestPixelDifference._4
      // The parameter file is copied to the output folder only when the distance exceeds 0.15.
      if(highestPixelDifference._1 > 0.15)
        RenderParameterIO.write(rpsOrig, new File(out, origName.getName)).get

      // Re-renders from the stored parameters, because the images from the parallel pass were not
      // kept.
      val pair = pairRenderer.renderImage(highestPixelDifference._5)
      val higha = pair.map(_._1)
      val highb = pair.map(_._2)
      writePair(higha, highb, new File(out,s"realisticIlluminationHighest_$idx").getAbsolutePath)
    }

    // Writes the single lowest-distance pair once for each of the five indices.
    for ((highestPixelDifference, idx) <- highestPixelDifferences.zipWithIndex) {
      println(s"$idx lowest pixel difference", lowestPixelDifference)
      println(s"$idx highest pixel difference", highestPixelDifference)
      val pair = pairRenderer.renderImage(lowestPixelDifference._5)
      val lowa = pair.map(_._1)
      val lowb = pair.map(_._2)
      writePair(lowa, lowb, new File(out,s"realisticIlluminationLowest_$idx").getAbsolutePath)
    }

    {
      // all distances to the mean
      output(new PNG(out, s"rotation_yaw_realisticIlluminations"),
        xyChart(new XYData(realisticData.map(d => (d._2,d._1)).sortBy(_._1)),
        title = "Local Global Illumination Comparison of Illuminations Estimated from Images",
        x = Axis(label = "yaw"),
        y = Axis(label = "mean pixelwise distances of RGB vectors")))
    }

    // ambient white light
    val pair = pairRenderer.renderImage(param.withEnvironmentMap(SphericalHarmonicsLight.ambientWhite))
    val a = pair.map(_._1)
    val b = pair.map(_._2)
    writePair(a,b,"/tmp/rendering_ambientWhite")
    val bestDistance = ImageComparison.evaluatePairPerVisiblePixel(a,b)
    println(s"distance self occlusion: $bestDistance")

    // Steps of π/64 between -π/2 and π/2; each step is one light angle in the sweep.
    val steps = -math.Pi/2 to (math.Pi/2) by (math.Pi/64)
    // render with different light directions
    val data = for (s <- steps) yield {
      // on circle around
      val awayFromCenter = s
      val around = 0.0
      // Builds a unit vector in which only the first angle varies while the second stays at 0.
      val v = Vector.fromSpherical(1.0,awayFromCenter,around)
      println(v)
      val pair = renderPairForDirection(v, param)
      val pb = pair.map(_._1)
      val local = pair.map(_._2)
      writePair(pb,local,"/tmp/rendering_leftright_%1.2f".format(s))
      val y = ImageComparison.evaluatePairPerVisiblePixel(pb,local)
      println(s"mean pixel deviation due to physically based rendering: $s $y")
      (s,y)
    }
    // Plots the mean pixel distance against the sweep angle s.
    output(new PNG(out, s"rotation_yaw"),
      xyChart(new XYData(data),
        x = Axis(label = "yaw"),
        y = Axis(label = "mean pixelwise distances of RGB vectors"),
        title = "Local Global Illumination Comparison"))

  }
}
