/*
 * Turns Swing keyboard, mouse and wheel events into state that render code can poll for a frame. A
 * KeyboardListener and a MouseListener are attached to the given frame or component and record raw
 * events into mutable maps and vars. Polling methods on Input read that state. update() must run
 * once per frame to compute which keys went down since the last call and to step the key-driven
 * counters. Mouse drags build up as pixel offsets that can be read directly or turned into
 * rotations.
 */
package ch.dorralia.cs.gravis.tutorial.figure

import java.awt.Point
import java.awt.event.{KeyEvent, KeyListener, MouseAdapter, MouseEvent, MouseWheelEvent}

import scalismo.faces.render.Rotation3D
import scalismo.geometry.Vector2D

import scala.collection.mutable

class Input(jComp: Either[javax.swing.JFrame, javax.swing.JComponent]) {
  val Keyboard = new KeyboardListener()
  val Mouse = new MouseListener()

  /**
   * Takes whichever side of the Either is present, so listeners attach to the frame or the
   * component alike.
   */
  val jComponent = if (jComp.isLeft) jComp.left.get else jComp.right.get

  jComponent.addKeyListener(Keyboard)
  jComponent.addMouseListener(Mouse)
  jComponent.addMouseMotionListener(Mouse)
  jComponent.addMouseWheelListener(Mouse)

  def getKey(keyCode: Int): Boolean = Keyboard.pressed.getOrElse(keyCode, false)

  /**
   * True only in the single update() cycle in which the key first went down.
   */
  def getKeyDown(keyCode: Int): Boolean = Keyboard.downId.getOrElse(keyCode, false)

  def getToggled(keyCode: Int): Boolean = Keyboard.toggled.getOrElse(keyCode, false)

  /**
   * Among the listed keys that have been pressed at least once, returns the code of the one
   * pressed most recently (the highest press id), or None if none of them has been pressed.
   */
  def getToggleGroup(keyCodes: Int*): Option[Int] = Keyboard.pressId
    .filterKeys(keyCodes.contains)
    .reduceOption[(Int, Int)]{ (a1, a2) =>
    Seq(a1, a2).maxBy(pair => pair._2)
  }
    .map(_._1)

  def getCounter(keyCodeDecrement: Int, keyCodeIncrement: Int, limit: Int = -1, cycle: Boolean = false): Int = {
    // A pair gets a counter only when first requested; updateCounter steps only the pairs already
    // present.
    val c = Keyboard.counters.getOrElseUpdate((keyCodeDecrement, keyCodeIncrement), 0)
    if (limit > 0) {
      if (cycle) {
        ((c % limit) + limit) % limit
      }else{
        // Clamping writes back so later presses start from the edge: with limit 5, a stored 7
        // becomes 5.
        val limited = if (c > limit) limit else if (c < 0) 0 else c
        Keyboard.counters.update((keyCodeDecrement, keyCodeIncrement), limited)
        limited
      }
    } else c
  }

  def mouseWheel = Mouse.mouseWheel

  def mouseDragged = Mouse.dragged1

  def mouseDraggedSecondary = Mouse.dragged2

  /**
   * A vertical drag sets the angle about x and a horizontal drag the angle about y, at 1/100 per
   * pixel, so a 150 pixel horizontal drag gives 1.5.
   */
  def mouseDraggedRotation = Rotation3D.fromEulerXYZ(mouseDragged.y/100, mouseDragged.x/100, 0)

  def mouseDraggedRotationSecondary = Rotation3D.fromEulerXYZ(mouseDraggedSecondary.y / 100, mouseDraggedSecondary.x / 100, 0)


  private[figure] def update(): Unit = {
    Keyboard.update()
  }

  class KeyboardListener extends KeyListener {
    val pressed: mutable.Map[Int, Boolean] = mutable.Map()
    val toggled: mutable.Map[Int, Boolean] = mutable.Map()
    /**
     * The seed entry keeps maxBy in keyPressed from failing on an empty map, so the first real
     * press gets id 1.
     */
    val pressId: mutable.Map[Int, Int] = mutable.Map(0 -> 0)
    val downId: mutable.Map[Int, Boolean] = mutable.Map()
    val downTmp: mutable.Map[Int, Boolean] = mutable.Map()
    val counters: mutable.Map[(Int, Int), Int] = mutable.Map()

    override def keyTyped(e: KeyEvent): Unit = {}

    override def keyPressed(e: KeyEvent): Unit = {
      // Each press gets an id one above the highest so far, which orders keys by their latest
      // press.
      pressId(e.getKeyCode) = pressId.maxBy(pair => pair._2)._2 + 1
      toggled(e.getKeyCode) = !toggled.getOrElse(e.getKeyCode,false)
      pressed(e.getKeyCode) = true
    }

    override def keyReleased(e: KeyEvent): Unit = pressed(e.getKeyCode) = false

    def update(): Unit = {
      // updateCounter reads downId, so it must run after updateKeyDown.
      updateKeyDown()
      updateCounter()
    }

    private def updateKeyDown(): Unit = {
      downId.clear()
      for ( (id,down) <- pressed if down ) {
        // downTmp stays set while the key is held, so a held key sets downId only once.
        if (!downTmp.getOrElseUpdate(id,false)) {
          downTmp(id) = true
          downId(id) = true
        }
      }
      for ( (id, down) <- downTmp if down && !pressed.getOrElse(id, false) ) {
        downTmp(id) = false
      }
    }
    private def updateCounter(): Unit = {
      for ( (id,v) <- counters) {
        // If both keys of a pair went down in the same cycle, the decrement wins.
        val t = if (getKeyDown(id._1)) -1 else if (getKeyDown(id._2)) +1 else 0
        counters(id) = v + t
      }
    }
  }

  class MouseListener extends MouseAdapter {
    var dragged1: Vector2D = Vector2D(0,0)
    var dragged2: Vector2D = Vector2D(0,0)

    var currentPosition = Vector2D(0,0)
    var previousPosition = Vector2D(0,0)
    var button = 0
    var mouseWheel = 0

    override def mouseMoved(e: MouseEvent): Unit = {
      // Tracking plain moves too makes the first drag delta start from the last hover position.
      previousPosition = currentPosition
      currentPosition = e.getPoint
    }

    override def mousePressed(e: MouseEvent): Unit = {
      button = e.getButton
    }

    override def mouseDragged(e: MouseEvent): Unit = {
      previousPosition = currentPosition
      currentPosition = e.getPoint
      // Button 1 drags add to dragged1 and button 3 drags add to dragged2. Drags with other
      // buttons only move the tracked position.
      if (button == 1) dragged1 = dragged1 + (currentPosition - previousPosition)
      else if (button == 3) dragged2 = dragged2 + (currentPosition - previousPosition)
    }

    override def mouseWheelMoved(e: MouseWheelEvent): Unit = {
      mouseWheel += e.getWheelRotation
    }

    private implicit def pointToVector2D(point: Point): Vector2D = Vector2D(point.x,point.y)
  }
}
