package ch.dorralia.cs.gravis.tutorial

import javafx.application.Platform
import scalismo.faces.gui.GUIBlock

import scala.concurrent.{Future, Promise}
import scala.util.Try

/** Hops between the JavaFX, Swing and other threads. */
object ThreadHelpers {
  /** Runs at once on the FX thread, otherwise queues the body there. */
  def runInFX(body: => Unit): Unit = if (Platform.isFxApplicationThread) body else Platform.runLater(() => body)

  /** Runs the body on the FX thread; the FX toolkit must be started (e.g. by a JFXPanel). */
  def futureFX[T](body: => T): Future[T] = {
    val promise = Promise[T]()
    Platform.runLater(() => promise.complete(Try(body)))
    promise.future
  }

  /** A message box shown on the Swing thread, callable from any thread. */
  def alert(message: String): Unit = GUIBlock.runInSwing(GUIBlock.alert(message))
}
