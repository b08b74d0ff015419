/*
 * Renders ten random model samples twice: once with exact light transfer and once with a loaded
 * linear transfer model. It writes both images per sample, then prints the mean per-pixel colour
 * difference for each sample and across all ten. Both renderers share one model and the default
 * square parameters.
 */
package faces.paper.figures.old

import java.io.File
import java.net.URI

import scalismo.faces.image.BufferedImageConverter
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.parameters.{MoMoInstance, RenderParameter}
import faces.paper.model.{DefaultRenderingModel, LinearTransferModelIO}
import scalismo.geometry.Vector
import scalismo.utils.Random

object CompareGroundTruth {

  def main(args: Array[String]): Unit = {
    scalismo.initialize()

    val level = "l6"
    val modelType = "bfm"

    //load the model
    val model = MoMoIO.read(new File(s"/export/faces/model/model2015.1/model/model2015-1_${level}_bfm_rms.h5")).get

    val fn = new File("fit/models/transfer_l6_bfm_nTraining_36_shOrder_3_occlusion_900_bounces_0_isNeutral_false.h5")
    val loadedTM = LinearTransferModelIO.readTransferModel(fn).get

    val rendererGt = DefaultRenderingModel.withExactTransfer(model, cached = false)
    val rendererApprox = DefaultRenderingModel.withLinearTransferModel(model,loadedTM)

    val param = RenderParameter.defaultSquare
    // A fixed seed means every run draws the same ten samples.
    val random = Random(1024)

    val samples = for(i <- 0 until 10) yield model.sample(random)

    // The output folder must exist before the image writes below.
    new File("/tmp/comparison/").mkdirs()
    val differencesPP = samples.zipWithIndex.map { case (sample,i) =>
      val sampleInst = model.coefficients(sample)
      // The instance is cut to 7, 7 and 5 coefficients before rendering.
      val instance = MoMoInstance.fromCoefficients(sampleInst,new URI("")).withNumberOfCoefficients(7,7,5)
      println(instance)
      val imageGt = rendererGt.renderImage(param.withMoMo(instance))
      val imageApprox = rendererApprox.renderImage(param.withMoMo(instance))
      // keep only pixels covered by at least one of the two renderings
      val pixels = imageGt.zip(imageApprox).toArray.filter { case (a, b) => a.a > 0 || b.a > 0 }
      val differencePixels = pixels.map { case (a, b) => a - b }

      PixelImageIO.write(imageGt, new File(s"/tmp/comparison/${i}_imageGt.png"), BufferedImageConverter.ConverterRGBA).get
      PixelImageIO.write(imageApprox, new File(s"/tmp/comparison/${i}_imageApprox.png"), BufferedImageConverter.ConverterRGBA).get

      // This is the Euclidean RGB distance averaged over covered pixels. For example, differences
      // (0.3,0.4,0) and (0,0,0) give (0.5+0)/2 = 0.25.
      val diffPP = differencePixels.map(c => Vector(c.r,c.g,c.b).norm).sum / pixels.length
      // distanceToMean is the mean absolute shape coefficient of the truncated instance.
      println(s"difference ${diffPP} distanceToMean ${instance.shape.map(l => math.abs(l)).sum/instance.shape.length}")

      diffPP
    }

    println(s"mean difference per pixel: ${differencesPP.sum/differencesPP.length}")

  }

}
