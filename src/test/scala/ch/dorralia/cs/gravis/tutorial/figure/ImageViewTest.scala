/*
 * Shows a 500×500 black image whose only white pixel is the bottom-right one, paints the window's
 * content pane into a buffer, and expects white at that pixel and black just left of it.
 */
package ch.dorralia.cs.gravis.tutorial.figure

import java.awt.image.BufferedImage
import javax.swing.{JFrame, SwingUtilities}

import org.junit.Assert._
import org.junit.Test
import scalismo.faces.color.RGB
import scalismo.faces.image.PixelImage

// figure.ImageView: the window shows the whole image, up to its last pixel.
class ImageViewTest {
  @Test def showsTheWholeImage(): Unit = {
    val view = ImageView("caption", PixelImage(500, 500, (x: Int, y: Int) => if (x == 499 && y == 499) RGB.White else RGB.Black))
    // An empty `invokeAndWait` lets the event thread finish laying out the new window before it is
    // measured.
    SwingUtilities.invokeAndWait(() => ())
    val frame = SwingUtilities.getWindowAncestor(view.guiImagePanel).asInstanceOf[JFrame]
    val content = frame.getContentPane
    val shot = new BufferedImage(content.getWidth, content.getHeight, BufferedImage.TYPE_INT_RGB)
    SwingUtilities.invokeAndWait(() => content.paint(shot.getGraphics))
    // The panel may sit offset inside the content pane, so pixel (499, 499) is converted to pane
    // coordinates.
    val corner = SwingUtilities.convertPoint(view.guiImagePanel, 499, 499, content)
    assertEquals(0xffffff, shot.getRGB(corner.x, corner.y) & 0xffffff)
    assertEquals(0, shot.getRGB(corner.x - 1, corner.y) & 0xffffff)
    frame.dispose()
  }
}
