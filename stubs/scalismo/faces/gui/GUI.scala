// Stand-in for scalismo-faces scalismo.faces.gui: small Swing helpers. GUIBlock builds boxes, labels, buttons and
// sliders and opens components in frames; ImagePanel shows a PixelImage; GUIFrame is a JFrame; MappedSlider a JSlider.
package scalismo.faces.gui

import java.awt.{Dimension, Graphics}
import javax.swing._
import scalismo.faces.image.{BufferedImageConverter, PixelImage}

object GUIBlock {
  private def box(b: Box, components: Seq[JComponent]): Box = { components.foreach(c => b.add(c)); b }
  /** Components top to bottom. */
  def stack(components: JComponent*): Box = box(Box.createVerticalBox(), components)
  /** Components left to right. */
  def shelf(components: JComponent*): Box = box(Box.createHorizontalBox(), components)
  def shelf(components: Seq[JComponent])(implicit d: DummyImplicit): Box = shelf(components: _*)
  def label(text: String): JComponent = new JLabel(text)
  /** A stretchable spacer. */
  def empty: JComponent = Box.createGlue().asInstanceOf[JComponent]
  def button(text: String, action: () => Unit): JButton = { val b = new JButton(text); b.addActionListener(_ => action()); b }
  /** orientation: SwingConstants.HORIZONTAL (0) or VERTICAL (1); onChange gets every new value. */
  def slider(min: Int, max: Int, value: Int)(onChange: Int => Unit)(orientation: Int): JSlider = {
    val s = new JSlider(orientation, min, max, value)
    s.addChangeListener(_ => onChange(s.getValue))
    s
  }
  /** Runs body on the Swing thread (now if already there). */
  def runInSwing(body: => Unit): Unit = if (SwingUtilities.isEventDispatchThread) body else SwingUtilities.invokeLater(() => body)
  def alert(message: String): Unit = JOptionPane.showMessageDialog(null, message)

  implicit class DisplayableComponent(component: JComponent) {
    /** Opens a frame with this component. */
    def displayIn(title: String): GUIFrame = GUIFrame(title).display(component)
  }
}

class GUIFrame(title: String) extends JFrame(title) {
  setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
  def display(content: JComponent): GUIFrame = {
    GUIBlock.runInSwing { setContentPane(content); pack(); setVisible(true) }
    this
  }
}

object GUIFrame {
  def apply(title: String): GUIFrame = new GUIFrame(title)
}

/** Shows an image, scaled to the panel's preferred size (the image size unless given). */
class ImagePanel[A](w: Int, h: Int, private var img: PixelImage[A], converter: BufferedImageConverter[A]) extends JPanel {
  private var shown = converter.toBufferedImage(img)
  setPreferredSize(new Dimension(w, h))
  setMaximumSize(getPreferredSize); setMinimumSize(getPreferredSize)
  def image: PixelImage[A] = img
  def updateImage(image: PixelImage[A]): Unit = { img = image; shown = converter.toBufferedImage(image); repaint() }
  override def paintComponent(g: Graphics): Unit = { super.paintComponent(g); g.drawImage(shown, 0, 0, w, h, null) }
}

object ImagePanel {
  def apply[A](image: PixelImage[A])(implicit converter: BufferedImageConverter[A]): ImagePanel[A] =
    new ImagePanel(image.width, image.height, image, converter)
  def apply[A](width: Int, height: Int, image: PixelImage[A], converter: BufferedImageConverter[A]): ImagePanel[A] =
    new ImagePanel(width, height, image, converter)
  def apply[A](width: Int, height: Int)(image: PixelImage[A])(implicit converter: BufferedImageConverter[A], d: DummyImplicit): ImagePanel[A] =
    new ImagePanel(width, height, image, converter)
}

/** A slider reporting its value as a Double. */
object MappedSlider {
  def apply(min: Int, max: Int, value: Int, onChange: Double => Unit, orientation: Int): JSlider =
    GUIBlock.slider(min, max, value)(v => onChange(v))(orientation)
}
