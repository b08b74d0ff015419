package ch.dorralia.cs.gravis.tutorial.interpreter

import java.awt.Font
import java.awt.event.{ActionEvent, InputEvent, KeyEvent}
import java.io.{File, OutputStream, PrintStream, PrintWriter, Writer}
import java.net.URLClassLoader
import java.util.concurrent.Executors
import javax.swing._

import scala.concurrent.{ExecutionContext, Future}

/**
  * A Scala interpreter (scalac's IMain, on the program's class path) with a code editor and a log.
  * All code, from the editor or from the tutorial pages, runs queued on one interpreter thread.
  */
class InterpreterConsole private(config: InterpreterConsoleConfig) {
  import InterpreterConsole._

  private val font = new Font(config.fontName, Font.PLAIN, config.fontSize)
  val logPane = new LogPane(config.initialLogText, font)

  private val editorArea = onSwing(new JTextArea(config.initialEditorCode))
  val editor: JComponent = onSwing {
    editorArea.setFont(font)
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK),
      interpretFromHTMLPane(Option(editorArea.getSelectedText).getOrElse(editorArea.getText)))
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), complete())
    new JScrollPane(editorArea)
  }

  private implicit val interpreterThread: ExecutionContext = ExecutionContext.fromExecutorService(
    Executors.newSingleThreadExecutor { r => val t = new Thread(r, "interpreter"); t.setDaemon(true); t })

  // touched only on the interpreter thread (IMain is not thread-safe)
  private lazy val imain = {
    val settings = new scala.tools.nsc.Settings
    getClass.getClassLoader match {
      case loader: URLClassLoader =>
        settings.classpath.value = loader.getURLs.map(u => new File(u.toURI).getPath).mkString(File.pathSeparator)
        settings.embeddedDefaults(loader)
      case _ => settings.usejavacp.value = true
    }
    val intp = new scala.tools.nsc.interpreter.IMain(settings, new PrintWriter(logPane.writer, true))
    config.imports.foreach(i => intp.quietRun("import " + i))
    config.initialCommands.foreach(c => intp.quietRun(c))
    intp
  }
  Future(imain) // starts the compiler at once

  /** Echoes the code into the log and queues it; fails with Error or Incomplete when it does not run. */
  def interpretFromHTMLPane(code: String): Future[Unit] = {
    logPane.append("scala> " + code + "\n")
    Future {
      config.busyFunction()
      try {
        val result = Console.withOut(logPane.stream) { Console.withErr(logPane.stream) {
          if (config.silent) imain.beQuietDuring(imain.interpret(code)) else imain.interpret(code)
        }}
        if (result != scala.tools.nsc.interpreter.Results.Success) throw new RuntimeException(result.toString)
      } finally config.readyFunction()
    }
  }

  /** Offers the completions of the text up to the caret in a popup menu. */
  private def complete(): Unit = {
    val caret = editorArea.getCaretPosition
    val text = editorArea.getText(0, caret)
    Future(new scala.tools.nsc.interpreter.PresentationCompilerCompleter(imain).complete(text, caret)).foreach { c =>
      SwingUtilities.invokeLater { () =>
        val menu = new JPopupMenu
        c.candidates.distinct.take(40).foreach { s =>
          menu.add(new JMenuItem(s)).addActionListener(_ => editorArea.replaceRange(s, c.cursor, caret))
        }
        val at = editorArea.modelToView2D(caret).getBounds
        if (c.candidates.nonEmpty) menu.show(editorArea, at.x, at.y + at.height)
      }
    }
  }

  private def bind(key: KeyStroke, body: => Unit): Unit = {
    editorArea.getInputMap.put(key, key.toString)
    editorArea.getActionMap.put(key.toString, new AbstractAction { def actionPerformed(e: ActionEvent): Unit = body })
  }
}

object InterpreterConsole {
  def apply(config: InterpreterConsoleConfig): InterpreterConsole = new InterpreterConsole(config)

  private def onSwing[T](body: => T): T =
    if (SwingUtilities.isEventDispatchThread) body
    else { var result: Option[T] = None; SwingUtilities.invokeAndWait(() => result = Some(body)); result.get }

  /** The read-only log: appended to on the Swing thread, scrolled to the end. */
  class LogPane private[InterpreterConsole](initialText: String, font: Font) {
    val textArea: JTextArea = onSwing { val a = new JTextArea(initialText); a.setEditable(false); a.setFont(font); a }
    val component: JComponent = onSwing(new JScrollPane(textArea))

    def append(s: String): Unit = SwingUtilities.invokeLater { () =>
      textArea.append(s)
      textArea.setCaretPosition(textArea.getDocument.getLength)
    }

    val writer: Writer = new Writer {
      def write(chars: Array[Char], off: Int, len: Int): Unit = LogPane.this.append(new String(chars, off, len))
      def flush(): Unit = ()
      def close(): Unit = ()
    }

    val stream = new PrintStream(new OutputStream {
      def write(b: Int): Unit = write(Array(b.toByte), 0, 1)
      override def write(b: Array[Byte], off: Int, len: Int): Unit = append(new String(b, off, len, "UTF-8"))
    }, true, "UTF-8")

    private val saved = (System.out, System.err)

    /** true: System.out and System.err go to the log; false: back to the streams they had before. */
    def makeDefault(redirect: Boolean): Unit =
      if (redirect) { System.setOut(stream); System.setErr(stream) } else { System.setOut(saved._1); System.setErr(saved._2) }
  }
}
