/*
 * Puts a render panel that records its requested size and returns a solid blue image into an
 * `InteractiveFigure`, paints it, then closes the window.
 */
package ch.dorralia.cs.gravis.tutorial.figure

import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import javax.swing.SwingUtilities

import org.junit.Assert._
import org.junit.Test
import scalismo.faces.color.RGBA
import scalismo.faces.image.{ImageBuffer, PixelImage}
import scalismo.faces.parameters.{ImageSize, RenderParameter}

// figure.Test and tutorial.Test: a panel in an InteractiveFigure renders at its own size, and closing the window
// stops its repaint thread.
class InteractiveFigureTest {
  @Test def panelRendersItsImageAndStopsWhenClosed(): Unit = {
    // `@volatile` because `render` may run on a thread other than the test's.
    @volatile var asked: ImageSize = null
    val panel = new InteractiveRenderPanel(120, 80) {
      override def render(param: RenderParameter): PixelImage[RGBA] = {
        asked = param.imageSize
        ImageBuffer.makeConstantBuffer(param.imageSize.width, param.imageSize.height, RGBA(0.0, 0.0, 1.0)).toImage
      }
    }
    val figure = new InteractiveFigure("figure test", 120, 80, interactiveRenderPanel = panel)
    val shot = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB)
    SwingUtilities.invokeAndWait(() => panel.paint(shot.getGraphics))
    val view = panel.getComponent(0)
    // The panel must request exactly the size of its first child component.
    assertEquals(ImageSize(view.getWidth, view.getHeight), asked)
    // `0x0000ff` is pure blue, the colour of the constant image.
    assertEquals(0x0000ff, shot.getRGB(view.getWidth / 2, view.getHeight / 2) & 0xffffff)

    // Closing is sent as a window event on the event thread; the following empty `invokeAndWait`
    // lets its follow-up events run before disposal and `_stopThread` are checked.
    SwingUtilities.invokeAndWait(() => figure.dispatchEvent(new WindowEvent(figure, WindowEvent.WINDOW_CLOSING)))
    SwingUtilities.invokeAndWait(() => ())
    assertFalse(figure.isDisplayable)
    assertTrue(panel._stopThread)
  }
}
