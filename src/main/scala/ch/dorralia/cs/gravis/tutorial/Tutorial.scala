/*
 * Starts a desktop tutorial. An implementing object supplies the title, the home page resource and
 * the chapters, and `main` builds the Swing window around a shared Scala interpreter console, then
 * opens the home page. Creating the trait sets the GTK property and the system look and feel
 * before the console is built. The console's busy and ready callbacks change the cursor through
 * `gui`, so they do nothing until `main` has set it.
 */
package ch.dorralia.cs.gravis.tutorial

import ch.dorralia.cs.gravis.tutorial.interpreter.{InterpreterConsole, InterpreterConsoleConfig}
import javax.swing.{JOptionPane, UIManager}
import scalismo.faces.gui.GUIBlock._

trait Tutorial {

  def tutorialName: String
  def homeFile: String
  def chapters: Seq[Option[Chapter]]
  def imports: Seq[String] = Seq(
    "ch.dorralia.cs.gravis.tutorial._"
  )
  def silentREPL = false
  protected def interpreterSettings = InterpreterConsoleConfig(
    imports = imports,
    initialCommands = Seq.empty,
    initialEditorCode = "// Type code here, execute with Shift+Enter,\n// For code assistance, press Ctrl+Space.",
    initialLogText = "Results will appear here\n",
    fontName = "Monospaced",
    fontSize = 16,
    busyFunction = () => gui.foreach(_.setWaitCursor()),
    readyFunction = () => gui.foreach(_.resetCursor()),
    silent = silentREPL
  )
  
  private var gui: Option[GUIComponents] = None
  def openURL(url: String): Unit = gui.foreach(_.openURL(url))
  
  def main(args: Array[String]): Unit = runInSwing {
    // `gui` must be set before `openURL` is called, because `openURL` does nothing while `gui` is
    // `None`.
    gui = Some(new GUIComponents(tutorialName, homeFile, chapters, console))
    console.logPane.makeDefault(true)
    openURL(getClass.getResource(homeFile).toString)
  }
  
  System.setProperty("jdk.gtk.version", "3") // JavaFX needs GTK 3; Swing's GTK look would load GTK 2 first
  UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName)
  
  /**
   * This is built after the look and feel is set, and after `gui` has its initial `None`, which
   * the busy and ready callbacks read.
   */
  private val console = InterpreterConsole(interpreterSettings)
  
  protected def checkMemoryRequirements(minSize: Long, minSizeReadable: String, minSizeXmx: String): Unit = {
    val availableMemory = Runtime.getRuntime.maxMemory()
    println(availableMemory)
    // For example, with `minSize` at 4 GiB and a JVM limited to 2 GiB, the warning dialog appears;
    // with 8 GiB it stays silent.
    if (availableMemory < minSize) {
      JOptionPane.showMessageDialog(null, "Some code examples in this ch require a heap size of up to " +
        minSizeReadable + ". \n" +
        "It is recommended to increase the memory available to the JVM accordingly (e.g. -Xmx" + minSizeXmx + ").",
        "Memory Warning", JOptionPane.WARNING_MESSAGE
      )
    }
  }
}
