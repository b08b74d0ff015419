/*
 * Provides a Swing panel that keeps redrawing an image produced by a subclass's render method, and
 * a frame that hosts such a panel. The panel's init gives an ImageComponent a callback that
 * refreshes input state and then renders at the requested size, and starts a background thread
 * that requests repaints. The default camera and pose are derived from that input, so mouse drags
 * and wheel turns change the view. When the frame closes, it sets the panel's stop flag, which
 * ends the thread.
 */
package ch.dorralia.cs.gravis.tutorial.figure

import java.awt.event.{KeyEvent, WindowEvent, WindowListener}
import java.awt.Dimension
import javax.swing.{BoxLayout, JFrame}

import scalismo.faces.color.RGBA
import scalismo.faces.image.{ImageBuffer, PixelImage}
import scalismo.faces.parameters.{Camera, ImageSize, Pose, RenderParameter}
import scalismo.geometry.{Point2D, Vector}

/**
 * Subclasses supply render(param); the two-argument render builds those parameters from the
 * defaults and the current input.
 */
abstract case class InteractiveRenderPanel(w: Int=640, h: Int=480, title: String="Interactive Rendering Window") extends javax.swing.JPanel {
  val input = new Input(Right(this))

  setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS))
  setFocusable(true)
  requestFocus()

  private var _renderThread: Thread = _
  /**
   * Volatile so the repaint thread sees the write made by the window's close handler without other
   * synchronization.
   */
  @volatile var _stopThread: Boolean = false

  // starts the repaint loop; may only be called once
  private[figure] def init(): Unit = {
    // The thread field doubles as the marker that init already ran, so a second call fails this
    // assertion.
    assert(_renderThread == null, "Cannot initialize multiple times!")
    val imageComponent = new ImageComponent({ (w, h) =>
      // Input is updated before every render so render sees the current mouse and key state.
      input.update()
      render(w, h)
    })
    this.add(imageComponent)
    this.setBounds(0, 0, w, h)
    _renderThread = new Thread() {
      override def run(): Unit = {
        super.run()
        while(!_stopThread) {
          // Repaint requests are only sent while this panel holds keyboard focus, so an unfocused
          // window keeps its last image and does no rendering.
          if(InteractiveRenderPanel.this.isFocusOwner) {
            InteractiveRenderPanel.this.repaint()
          }
          // Sleeping 20 ms per pass caps repaint requests at about 50 per second.
          Thread.sleep(20)
        }
      }
    }
    _renderThread.start()
  }

  def defaultCamera(w: Int, h: Int): Camera = Camera(
    focalLength = 50.0,
    principalPoint = Point2D.origin,
    sensorSize = Vector(w/h.toDouble, 1.0) * 36.0,
    zNear = 10.0,
    zFar = 1000000.0,
    orthographic = false
  )

  /**
   * The drag offset divided by 100 becomes yaw and pitch: a 150-pixel horizontal drag gives yaw
   * 1.5.
   */
  def defaultPose: Pose = defaultPoseNoRotation.copy(
    yaw = input.mouseDragged.x/100.0,
    pitch = input.mouseDragged.y/100.0
  )

  /**
   * Each wheel step scales by a factor of 1.1 in the opposite direction: wheel 2 gives 1.1^-2,
   * about 0.83, and wheel -1 gives 1.1.
   */
  def defaultPoseNoRotation: Pose = Pose.away1m.copy(
    scaling  = math.pow(1.1, -input.mouseWheel)
  )

  def render(w: Int, h: Int): PixelImage[RGBA] = {
    val renderParameters = RenderParameter.default.copy(
      pose = defaultPose,
      camera = defaultCamera(w, h),
      imageSize = ImageSize(w, h)
    )

    render(renderParameters)
  }

  def render(param: RenderParameter): PixelImage[RGBA]
}

/**
 * Closing disposes the frame rather than exiting the JVM, and the resulting windowClosed event
 * stops the panel's repaint thread.
 */
case class InteractiveRenderWindow(w: Int=640, h: Int=480, t: String="Interactive Rendering Window", interactiveRenderPanel: InteractiveRenderPanel) extends JFrame with WindowListener {
  setTitle(t)
  addWindowListener(this)
  setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE)
  setPreferredSize(new Dimension(w, h))
  setSize(w, h)
  setContentPane(interactiveRenderPanel)
  interactiveRenderPanel.setVisible(true)
  this.setVisible(true)
  // pack resizes the frame to its preferred size of w by h.
  this.pack()

  override def windowActivated(e: WindowEvent): Unit = ()
  override def windowIconified(e: WindowEvent): Unit = ()
  /**
   * Ends the repaint loop; the thread exits once its current sleep finishes.
   */
  override def windowClosed(e: WindowEvent): Unit = interactiveRenderPanel._stopThread = true
  override def windowClosing(e: WindowEvent): Unit = ()
  override def windowOpened(e: WindowEvent): Unit = ()
  override def windowDeiconified(e: WindowEvent): Unit = ()
  override def windowDeactivated(e: WindowEvent): Unit = ()
}

object Test {
  def main(args: Array[String]): Unit = {
    // Each test panel logs on every render, prints when the left arrow key is held, and returns a
    // fixed 200 by 200 blue image.
    val panel = new InteractiveRenderPanel(200, 200) {
      override def render(param: RenderParameter): PixelImage[RGBA] = {
        println("blubb")
        if(input.getKey(KeyEvent.VK_LEFT)){
          println("left")
        }
        ImageBuffer.makeConstantBuffer(200, 200, RGBA(0.0, 0.0, 1.0)).toImage
      }
    }
    val panel2 = new InteractiveRenderPanel(200, 200) {
      override def render(param: RenderParameter): PixelImage[RGBA] = {
        println("blubbererer")
        if(input.getKey(KeyEvent.VK_LEFT)){
          println("leftererer")
        }
        ImageBuffer.makeConstantBuffer(200, 200, RGBA(0.0, 0.0, 1.0)).toImage
      }
    }
    new InteractiveFigure("Test2", 200, 200, interactiveRenderPanel = panel2)
    new InteractiveFigure("Test", 200, 200, interactiveRenderPanel = panel)
  }
}
