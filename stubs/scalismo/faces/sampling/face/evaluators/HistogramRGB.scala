// Stand-in for scalismo-faces scalismo.faces.sampling.face.evaluators.HistogramRGB: a colour density from an
// image's RGB histogram (bins^3 cells on [0,1]^3, one pseudo-count per cell), used as background model.
package scalismo.faces.sampling.face.evaluators

import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.sampling.DistributionEvaluator

class HistogramRGB private (counts: Array[Double], bins: Int, total: Double) extends DistributionEvaluator[RGBA] {
  override def logValue(c: RGBA): Double = {
    val n = counts(HistogramRGB.cell(c, bins))
    math.log((n + 1) / (total + counts.length)) + 3 * math.log(bins) // density: probability / cell volume
  }
}

object HistogramRGB {
  private def cell(c: RGBA, bins: Int): Int = {
    def bin(v: Double) = math.min(bins - 1, math.max(0, (v * bins).toInt))
    (bin(c.r) * bins + bin(c.g)) * bins + bin(c.b)
  }

  def fromImageRGBA(img: PixelImage[RGBA], binsPerChannel: Int): HistogramRGB = {
    val b = binsPerChannel
    val counts = new Array[Double](b * b * b)
    for (x <- 0 until img.width; y <- 0 until img.height) counts(cell(img(x, y), b)) += 1
    new HistogramRGB(counts, b, img.width.toDouble * img.height)
  }
}
