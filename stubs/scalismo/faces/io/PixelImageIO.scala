// Stand-in for scalismo-faces scalismo.faces.io.PixelImageIO: image files through javax.imageio. The format
// follows the file extension (png, jpg/jpeg, bmp, gif); JPEG and BMP are written without alpha.
package scalismo.faces.io

import java.awt.image.BufferedImage
import java.io.{File, IOException}
import javax.imageio.ImageIO
import scala.util.Try
import scalismo.faces.image.{BufferedImageConverter, PixelImage}

object PixelImageIO {
  def read[A](file: File)(implicit converter: BufferedImageConverter[A]): Try[PixelImage[A]] = Try {
    val bi = ImageIO.read(file)
    if (bi == null) throw new IOException(s"no image reader for $file")
    converter.toPixelImage(bi)
  }
  def read[A](file: File, converter: BufferedImageConverter[A])(implicit d: DummyImplicit): Try[PixelImage[A]] = read(file)(converter)

  def write[A](image: PixelImage[A], file: File)(implicit converter: BufferedImageConverter[A]): Try[Unit] = Try {
    val name = file.getName.toLowerCase
    val format = name.substring(name.lastIndexOf('.') + 1) match { case "jpeg" => "jpg" case f => f }
    val bi = converter.toBufferedImage(image)
    val out = if ((format == "jpg" || format == "bmp") && bi.getColorModel.hasAlpha) {
      val rgb = new BufferedImage(bi.getWidth, bi.getHeight, BufferedImage.TYPE_INT_RGB)
      rgb.getGraphics.drawImage(bi, 0, 0, null)
      rgb
    } else bi
    if (!ImageIO.write(out, format, file)) throw new IOException(s"no image writer for format '$format' ($file)")
  }
  def write[A](image: PixelImage[A], file: File, converter: BufferedImageConverter[A])(implicit d: DummyImplicit): Try[Unit] = write(image, file)(converter)
}
