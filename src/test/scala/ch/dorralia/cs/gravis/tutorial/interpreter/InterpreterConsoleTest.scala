/*
 * Runs code through an `InterpreterConsole` that starts with the tutorial imports and `val base =
 * 40`, then checks the log pane.
 */
package ch.dorralia.cs.gravis.tutorial.interpreter

import javax.swing.SwingUtilities
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

// TutorialDemo's job: page code goes to the console, which runs it with the tutorial's imports and logs its value.
class InterpreterConsoleTest {
  private val console = InterpreterConsole(InterpreterConsoleConfig(
    imports = Seq("ch.dorralia.cs.gravis.tutorial._"), initialCommands = Seq("val base = 40"),
    initialEditorCode = "", initialLogText = "", fontName = "Monospace", fontSize = 12,
    busyFunction = () => (), readyFunction = () => (), silent = false))

  /**
   * Pending Swing updates are flushed first so that the log text includes the latest output.
   */
  private def log(): String = { SwingUtilities.invokeAndWait(() => ()); console.logPane.textArea.getText }

  @Test def interpretsCodeAndLogsItsValue(): Unit = {
    // With `string2File` from the tutorial imports, `"a/bc"` has the name `"bc"` of length 2, so
    // `answer` is 40 + 2 = 42.
    Await.result(console.interpretFromHTMLPane("val answer = base + string2File(\"a/bc\").getName.length"), 2.minutes)
    // `answer` from the previous call is still defined, so interpreter state persists between
    // calls.
    Await.result(console.interpretFromHTMLPane("println(\"printed \" + answer)"), 1.minute)
    assertTrue(log(), log().contains("answer: Int = 42"))
    assertTrue(log(), log().contains("printed 42"))
  }

  @Test def failsOnCodeThatDoesNotCompile(): Unit = {
    // A compile error fails the returned future with the message `"Error"`, and the compiler's own
    // message goes to the log.
    val run = Try(Await.result(console.interpretFromHTMLPane("val x: Int = \"no\""), 2.minutes))
    assertEquals("Error", run.failed.get.getMessage)
    assertTrue(log(), log().contains("type mismatch"))
  }
}
