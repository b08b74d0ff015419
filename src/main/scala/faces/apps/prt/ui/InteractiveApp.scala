/*
 * Shows a Swing window whose picture comes from `render`, while mouse and key listeners collect
 * interaction state for subclasses to read. `main` runs the App body, then `run`, which calls
 * `init` once and repaints about every 20 ms forever. `update` is handed to the ImageComponent as
 * its image source: it advances `Input`'s per-update key state and records the size before
 * delegating to `render`. `defaultParams` turns the collected drag and wheel values into a pose
 * fitted to the last recorded size.
 */
package faces.apps.prt.ui

import java.awt.event._
import javax.swing.JFrame

import ch.dorralia.cs.gravis.tutorial.figure.ImageComponent
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.parameters._
import scalismo.geometry._

import scala.collection.mutable

trait InteractiveApp extends JFrame with KeyListener with scala.App {
  implicit def stringToFile(string: String): java.io.File = new java.io.File(string)

  /**
   * `super.main` runs the App body first so subclass setup is done before the window opens; `run`
   * never returns.
   */
  override def main(args: Array[String]): Unit = {
    super.main(args)
    run()
  }

  protected def defaultParams: RenderParameter = {
    // Drag pixels become pose angles at 1/100 per pixel: 157 px of left-button drag gives 1.57.
    val rot = dragged1 / 100.0
    // Each wheel notch divides the scale by 1.1: `mouseWheel` = 2 gives 1.1^-2 ≈ 0.826, and
    // negative totals enlarge.
    val scale: Float = math.pow(1.1, -mouseWheel * 1).toFloat

    val pose = Pose(scale, -Vector3D.unitZ * 1000.0, 0.0, rot.x, rot.y)

    RenderParameter.default.copy(pose = pose).fitToImageSize(imageSize._1, imageSize._2)
  }

  val defaultWidth = 640
  val defaultHeight = 480
  private var imageSize = (defaultWidth, defaultHeight)

  var mouseWheel = 0
  var dragged1 = Vector2D(0,0)
  var dragged2 = Vector2D(0,0)
  var mousePos = Vector2D(0,0)

  def run() = {
    init()
    // The loop has no exit; the program ends only through EXIT_ON_CLOSE.
    while (true) {
      repaint()
      Thread.sleep(20)
    }
  }

  override def keyTyped(e: KeyEvent): Unit = {}
  override def keyPressed(e: KeyEvent): Unit = {}
  override def keyReleased(e: KeyEvent): Unit = {}

  def render(w: Int, h: Int): PixelImage[RGBA] = {
    PixelImage(w, h, (x, y) => RGBA.Black)
  }

  def update(w: Int, h: Int): PixelImage[RGBA] = {
    Input.update()
    // `Input` is advanced first so `render` sees this update's key-down edges, and the size is
    // stored for `defaultParams`.
    imageSize = (w, h)
    render(w, h)
  }

  private def init(): Unit = {

    setTitle("ImageTest")
    setSize(defaultWidth, defaultHeight)

    add(new ImageComponent(update))

    setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE)
    setVisible(true)

    val mouseListener = new MouseAdapter {
      private var _prevPos = new java.awt.Point()
      private var _button = 0
      override def mouseMoved(e: MouseEvent): Unit = {
        mousePos = Vector2D(e.getPoint.x, e.getPoint.y)
      }
      override def mousePressed(e: MouseEvent): Unit = {
        _prevPos = e.getPoint
        _button = e.getButton
      }
      override def mouseDragged(e: MouseEvent): Unit = {
        // Deltas are taken from the previous event, and `_prevPos` moves on, so each event adds
        // only new motion; any button but BUTTON1 feeds `dragged2`.
        val dx = e.getX - _prevPos.x
        val dy = e.getY - _prevPos.y
        _prevPos = e.getPoint
        if (_button == MouseEvent.BUTTON1)
          dragged1 = dragged1 + Vector2D(dx,dy)
        else
          dragged2 = dragged2 + Vector2D(dx,dy)
      }
      override def mouseWheelMoved(e: MouseWheelEvent): Unit = {
        mouseWheel += e.getWheelRotation
      }
    }
    // One adapter serves as button, motion and wheel listener, so the `_prevPos` and `_button` set
    // on press are shared with drag handling.
    addMouseListener(mouseListener)
    addMouseMotionListener(mouseListener)
    addMouseWheelListener(mouseListener)

    addKeyListener(this)
  }

  // Runs during construction, so `Input` receives key events alongside the app's own listener
  // added in `init`.
  addKeyListener(Input)

  object Input extends KeyListener {
    //current input state
    private val pressed = mutable.Map[Int, Boolean]()
    private val toggled = mutable.Map[Int, Boolean]()
    private val pressId = mutable.Map[Int, Int](0->0) //toggle order id
    //input state at last update()
    private val downId = mutable.Map[Int, Boolean]()
    private val downTmp = mutable.Map[Int, Boolean]()
    //counters
    private val counters = scala.collection.mutable.Map[(Int,Int), Int]()

    override def keyTyped(e: KeyEvent): Unit = {}

    //key listener interface
    override def keyPressed(e: KeyEvent): Unit = {
      // The 0->0 seed keeps `maxBy` from failing on an empty map; each press, auto-repeat
      // included, gets one more than the current maximum, so a larger id means more recent.
      pressId(e.getKeyCode) = pressId.maxBy(_._2)._2 + 1
      toggled(e.getKeyCode) = !toggled.getOrElse(e.getKeyCode, false)
      pressed(e.getKeyCode) = true
    }

    override def keyReleased(e: KeyEvent): Unit = {
      pressed(e.getKeyCode) = false
    }

    //external input query interface
    /** key is currently pressed */
    def getKey(keyCode: Int) = {
      pressed.getOrElse(keyCode, false)
    }
    /** key went down (low->high) since last update() */
    def getKeyDown(keyCode: Int) = {
      downId.getOrElse(keyCode, false)
    }
    /** key was pressed an odd number of times, starting from false */
    def getToggled(keyCode: Int) = {
      toggled.getOrElse(keyCode, false)
    }
    /** id of the most recent pressed key in keyCodes */
    def getToggleGroup(keyCodes: Int*): Option[Int] = {
      // For example, pressing 65 and then 66 gives Some(66); it is None if none of the codes was
      // ever pressed.
      pressId
        .filterKeys(keyCodes.contains)
        .reduceOption((a1,a2) => Seq(a1,a2).maxBy(_._2))
        .map(_._1)
    }

    /** returns a counter, controlled by a pair of keys
      * @param keyCodeDecrement key decreasing the counter value
      * @param keyCodeIncrement key increasing the counter value
      * @param cycle modulo value, set <=0 for no modulo - result is within [0,cycle-1]
      * @return an integer value */
    def counter(keyCodeDecrement: Int, keyCodeIncrement: Int, cycle: Int = Int.MaxValue): Int = {
      val c = counters.getOrElseUpdate((keyCodeDecrement,keyCodeIncrement), 0)
      // A counter starts at 0 on its first query, and only queried pairs are advanced; c = -1 with
      // cycle 3 gives (-1 + 3) % 3 = 2.
      if (cycle > 0) (c % cycle + cycle) % cycle
      else c //no modulo
    }

    //internal update mechanism for InteractiveApp to call before calling render()
    private[InteractiveApp] def update(): Unit = {
      updateKeyDown()
      updateCounter()
    }

    private def updateKeyDown(): Unit = {
      downId.clear()
      for ((id, v) <- pressed if v) {
        // `downTmp` marks keys already reported, so a held key is down for just one update until
        // release clears its mark below.
        if (!downTmp.getOrElseUpdate(id, false)) {
          downTmp(id) = true
          downId(id) = true
        }
      }
      for ((id, v) <- downTmp if v && !pressed.getOrElse(id, false)) {
        downTmp(id) = false
      }
    }

    private def updateCounter(): Unit = {
      for ((id, v) <- counters) {
        // If both keys went down in the same update, the decrement wins.
        val t = if (getKeyDown(id._1)) -1 else if (getKeyDown(id._2)) 1 else 0
        counters(id) = v + t
      }
    }
  }
}
