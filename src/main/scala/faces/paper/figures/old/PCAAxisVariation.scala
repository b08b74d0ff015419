/*
 * Measures how strongly each shape principal component changes light transfer. For each component
 * it sets that one shape coefficient to an extreme value and builds a transfer renderer for the
 * resulting instance. It then renders the mean face with that transfer, so the geometry stays
 * fixed and only the shading differs. Shared state is built once in field order and reused by
 * every rendering: the model, an environment map read from a stored parameter file, the default
 * square parameters and a truncated coefficient set. Output is PNG images, plus a chart of
 * distances to the mean rendering.
 */
package faces.paper.figures.old

import java.io.File

import faces.paper.model.DefaultRenderingModel
import faces.render.prt.numerics.SH.SHProjectionSamples
import org.sameersingh.scalaplot.Implicits._
import org.sameersingh.scalaplot.XYData
import scalismo.faces.image.BufferedImageConverter
import scalismo.faces.io.{MoMoIO, PixelImageIO, RenderParameterIO}
import scalismo.faces.mesh.ColorNormalMesh3D
import scalismo.faces.parameters.{ParametricRenderer, RenderParameter}

import scala.util.Random

object PCAAxisVariation {

  // Runs before the model read below, because object fields initialise top to bottom.
  scalismo.initialize()

  val shOrder = 3
  val shSamples = SHProjectionSamples(10000, shOrder)
  implicit val rnd: Random = new Random(1024)

  val out = "/home/someuser/DriveBox/DriveBox/PhD/paper/prt/images/differenceLocalGlobalIllumination/"

  val model = MoMoIO.read(new File("/export/faces/model/model2015.1/model/model2015-1_l5_face12_rms.h5")).get

  val illum = RenderParameterIO.read(new File("/home/someuser/DriveBox/DriveBox/PhD/paper/prt/images/differenceLocalGlobalIllumination/face_45452.rps")).get.environmentMap

  val default = RenderParameter.defaultSquare.withEnvironmentMap(illum)
  /**
   * Keeps 30 shape, 30 color and 5 expression coefficients, so the search loop yields 30 points
   * for components 0 to 29.
   */
  val instanceCoeffs = default.momo.withNumberOfCoefficients(30, 30, 5).coefficients

  // renders the mean shape with the transfer of each shape-varied instance and plots its distance to the mean rendering
  def findPCWithLargeDeviations(): String = {
    val mean = model.mean
    val meanRendering = ParametricRenderer.renderParameterMesh(
      default,
      ColorNormalMesh3D(mean.shape, mean.color, mean.shape.vertexNormals)
    )

    val data = for( d <- 0 until instanceCoeffs.shape.length) yield {
      val v = -3.0
      // Only entry d becomes -3.0 and every other coefficient keeps its value, so each point
      // isolates one component.
      val varied = VaryPC.changePCShape(d, v, instanceCoeffs)
      val rendererPRT = VaryPC.rendererForCoeffs(model, varied, shOrder, 2500, 0)
      val renderingPRT = rendererPRT.renderImage(default)
      PixelImageIO.write(renderingPRT, new File(s"/tmp/shape_change_influence_original_${d}_$v.png"), BufferedImageConverter.ConverterRGBA).get

      // Mean shape and color combined with the varied transfer, so any difference from
      // meanRendering comes from the transfer alone.
      val shapeChangeRenderer = DefaultRenderingModel.getRendererWithGivenTransfer(mean.shape, mean.color, rendererPRT.transfer)
      val rendering = shapeChangeRenderer.renderImage(default)
      PixelImageIO.write(rendering, new File(s"/tmp/shape_change_influence${d}_$v.png"), BufferedImageConverter.ConverterRGBA).get
      val dist = ImageComparison.evaluatePairPerVisiblePixel(meanRendering,rendering)
      (d,v,dist)
    }
    // Plots the component index as a Double against its distance.
    val plotData = data.map(el => (el._1.toDouble,el._3))
    output(PNG(out, s"influence_of_shape_change"), xyChart(
      new XYData(plotData),
      "Influence on Shadows due to Shape change of -3.0 sdev per PC", Axis("principal component"), Axis("mean pixelwise distances of RGB vectors")))
  }

  def main(args: Array[String]) = {
    sys.exit()

    def seriesForDimension(d: Int): Unit = {
      // varying each dim from -3 sd to 3 sd and record images
      for((v, idx) <- (-3.0 to 3.0 by 1.5).zipWithIndex) {
        val varied = VaryPC.changePCShape(d, v, instanceCoeffs)
        val renderer = VaryPC.rendererForCoeffs(model, varied, shOrder, 900, 0)
        val img = renderer.renderImage(default)
        PixelImageIO.write(img, new File(out, s"shape_variation_${d}_${idx}_$v.png"), BufferedImageConverter.ConverterRGBA).get

        val rendererVS = DefaultRenderingModel.getRendererWithGivenTransfer(model.mean.shape, model.mean.color, renderer.transfer)
        PixelImageIO.write(rendererVS.renderImage(default), new File(out, s"shape_induced_variation_of_transfer_${d}_${idx}_$v.png"), BufferedImageConverter.ConverterRGBA).get
      }
      //TODO image grid
    }

    for {x <- 0 until 1} {
      seriesForDimension(x)
      //TODO image grid
    }
    //TODO image grid
  }

}
