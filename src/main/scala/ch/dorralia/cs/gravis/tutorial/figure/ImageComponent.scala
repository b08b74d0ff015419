/*
 * Swing component that fills its whole area with an image from a callback on each repaint, using
 * nearest-pixel upscaling by 2^downscale. A resize listener replaces the canvas and its backing
 * int array; paintComponent then writes one packed RGB int per pixel, rows in parallel.
 */
package ch.dorralia.cs.gravis.tutorial.figure

import java.awt.event.{ComponentAdapter, ComponentEvent}
import java.awt.image.{BufferedImage, DataBufferInt}
import java.awt.{Graphics, Graphics2D}
import javax.swing.JComponent

import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage

class ImageComponent(val renderCallback: (Int, Int) => PixelImage[RGBA], val downscale: Int = 0) extends JComponent {

  private var canvas = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)
  private var dataBuffer = canvas.getRaster.getDataBuffer.asInstanceOf[DataBufferInt].getData

  override def paintComponent(g: Graphics): Unit = {
    val w = canvas.getWidth
    val h = canvas.getHeight

    // For a 400x300 canvas and downscale 1, the callback is asked for 200x150.
    val image = renderCallback(w >> downscale, h >> downscale)

    //write image data into memory (parallelized)
    (0 until h).par.foreach(j => {
      var i = 0
      while (i < w) {
        // Clamping covers odd sizes and smaller returned images: at width 401, column 400 maps to
        // 200, clamped to 199.
        val xi = (i >> downscale).min(image.width - 1)
        val yi = (j >> downscale).min(image.height - 1)

        val c = image(xi, yi)

        //32 bit integer rgb color
        dataBuffer(i + j * canvas.getWidth) = (math.min(math.max(c.r * 255, 0), 255).toInt << 16) |
            (math.min(math.max(c.g * 255, 0), 255).toInt << 8) |
            (math.min(math.max(c.b * 255, 0), 255).toInt)

        i += 1
      }
    })
    //draw
    g.asInstanceOf[Graphics2D].drawImage(canvas, null, null)
  }

  addComponentListener(new ComponentAdapter() {
    override def componentResized(e: ComponentEvent) = {
      canvas = new BufferedImage(getWidth, getHeight, BufferedImage.TYPE_INT_RGB)
      dataBuffer = canvas.getRaster.getDataBuffer.asInstanceOf[DataBufferInt].getData
    }
  })

}
