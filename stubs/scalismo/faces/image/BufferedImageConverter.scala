// Stand-in for scalismo-faces scalismo.faces.image.BufferedImageConverter: PixelImage <-> java.awt BufferedImage.
// RGBA keeps alpha (TYPE_INT_ARGB), RGB is opaque (TYPE_INT_RGB), Double is grey (TYPE_BYTE_GRAY); values are
// clamped to [0, 1] and stored as 8 bits. Reading accepts any image ImageIO returns (grey ones via their raster samples).
package scalismo.faces.image

import java.awt.image.BufferedImage
import scalismo.faces.color.{RGB, RGBA}

trait BufferedImageConverter[A] {
  def toBufferedImage(image: PixelImage[A]): BufferedImage
  def toPixelImage(image: BufferedImage): PixelImage[A]
}

object BufferedImageConverter {
  def toBufferedImage[A](image: PixelImage[A])(implicit converter: BufferedImageConverter[A]): BufferedImage = converter.toBufferedImage(image)
  def toPixelImage[A](image: BufferedImage)(implicit converter: BufferedImageConverter[A]): PixelImage[A] = converter.toPixelImage(image)

  private def byte(v: Double): Int = math.round(math.max(0.0, math.min(1.0, v)) * 255).toInt

  /** Pixel (x, y) of any BufferedImage as RGBA in [0, 1]. */
  private def readRGBA(bi: BufferedImage, x: Int, y: Int): RGBA = {
    val raster = bi.getRaster
    if (bi.getColorModel.getNumComponents <= 2) {
      val max = ((1L << bi.getColorModel.getComponentSize(0)) - 1).toDouble
      val g = raster.getSample(x, y, 0) / max
      RGBA(g, g, g, if (raster.getNumBands == 2) raster.getSample(x, y, 1) / max else 1.0)
    } else {
      val c = bi.getRGB(x, y)
      RGBA(((c >> 16) & 255) / 255.0, ((c >> 8) & 255) / 255.0, (c & 255) / 255.0, ((c >>> 24) & 255) / 255.0)
    }
  }

  private def toImage[A](bi: BufferedImage, f: RGBA => A): PixelImage[A] = PixelImage(bi.getWidth, bi.getHeight, (x: Int, y: Int) => f(readRGBA(bi, x, y)))

  private def argb(c: RGBA): Int = (byte(c.a) << 24) | (byte(c.r) << 16) | (byte(c.g) << 8) | byte(c.b)

  private def fromImage[A](img: PixelImage[A], imageType: Int, f: A => RGBA): BufferedImage = {
    val bi = new BufferedImage(img.width, img.height, imageType)
    for (x <- 0 until img.width; y <- 0 until img.height) bi.setRGB(x, y, argb(f(img(x, y))))
    bi
  }

  implicit val ConverterRGBA: BufferedImageConverter[RGBA] = new BufferedImageConverter[RGBA] {
    def toBufferedImage(image: PixelImage[RGBA]): BufferedImage = fromImage(image, BufferedImage.TYPE_INT_ARGB, identity[RGBA])
    def toPixelImage(image: BufferedImage): PixelImage[RGBA] = toImage(image, identity)
  }

  implicit val ConverterRGB: BufferedImageConverter[RGB] = new BufferedImageConverter[RGB] {
    def toBufferedImage(image: PixelImage[RGB]): BufferedImage = fromImage(image, BufferedImage.TYPE_INT_RGB, (c: RGB) => c.toRGBA)
    def toPixelImage(image: BufferedImage): PixelImage[RGB] = toImage(image, _.toRGB)
  }

  implicit val ConverterDouble: BufferedImageConverter[Double] = new BufferedImageConverter[Double] {
    def toBufferedImage(image: PixelImage[Double]): BufferedImage = {
      val bi = new BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY)
      for (x <- 0 until image.width; y <- 0 until image.height) bi.getRaster.setSample(x, y, 0, byte(image(x, y)))
      bi
    }
    def toPixelImage(image: BufferedImage): PixelImage[Double] = toImage(image, _.gray)
  }
}
