/*
 * Builds and shows the tutorial window while the class is constructed: a toolbar with navigation
 * buttons and the address box, a chapter menu, the web view above the console's editor and log,
 * and a status bar. The web view arrives as a future, so each navigation action goes through
 * webViewFuture and does nothing if creating the view failed. The first URL opened becomes home,
 * and chapter pages resolve against it.
 */
package ch.dorralia.cs.gravis.tutorial

import java.awt.{BorderLayout, Cursor, Dimension}
import java.net.URL
import javafx.embed.swing.JFXPanel
import javax.swing._

import ch.dorralia.cs.gravis.tutorial.interpreter.InterpreterConsole
import scalismo.faces.gui.GUIBlock._

import scala.concurrent.ExecutionContext.Implicits.global

/**
  * The tutorial window: a toolbar, the web view with the pages, the console's editor and log below it and a status
  * bar. Built on the Swing thread.
  */
class GUIComponents(tutorialName: String, homeFile: String, chapters: Seq[Option[Chapter]], console: InterpreterConsole) {
  val urlBox = new JTextField()
  val statusBar = new JLabel(" ")
  private val frame = new JFrame(tutorialName)
  private val fxPanel = new JFXPanel // starts the FX toolkit
  private var home: Option[String] = None
  private val webViewFuture = TutorialWebView(this, fxPanel, console, loc => urlBox.setText(loc))
  webViewFuture.failed.foreach(f => ThreadHelpers.alert("cannot create the web view: " + f))

  /** Opens a page; the first one opened is the home page. */
  def openURL(url: String): Unit = {
    // Only the first call sets home, so the Home button and the chapter links keep resolving
    // against that first page.
    if (home.isEmpty) home = Some(url)
    urlBox.setText(url)
    webViewFuture.foreach(_.openUrl(url))
  }

  def setWaitCursor(): Unit = runInSwing(frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)))
  def resetCursor(): Unit = runInSwing(frame.setCursor(Cursor.getDefaultCursor))

  private val toolbar = new JToolBar()
  toolbar.setFloatable(false)
  Seq[(String, () => Unit)](
    "Back" -> (() => webViewFuture.foreach(_.back())),
    "Forward" -> (() => webViewFuture.foreach(_.forward())),
    "Home" -> (() => home.foreach(openURL)),
    "A+" -> (() => webViewFuture.foreach(_.changeFontSize(true))),
    "A\u2212" -> (() => webViewFuture.foreach(_.changeFontSize(false)))
  ).foreach { case (text, action) => toolbar.add(button(text, action)) }
  toolbar.add(urlBox)
  urlBox.addActionListener(_ => openURL(urlBox.getText))

  private val chapterMenu = new JMenu("Chapters")
  // A None entry becomes a separator. A chapter's page resolves relative to home: with home
  // file:/t/index.html, page ch2.html opens file:/t/ch2.html. Before any page has been opened, the
  // item does nothing.
  chapters.foreach {
    case Some(chapter) =>
      chapterMenu.add(new JMenuItem(chapter.title))
        .addActionListener(_ => home.foreach(h => openURL(new URL(new URL(h), chapter.page).toString)))
    case None => chapterMenu.addSeparator()
  }
  private val menuBar = new JMenuBar()
  menuBar.add(chapterMenu)

  private val consolePane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, console.editor, console.logPane.component)
  consolePane.setResizeWeight(0.5)
  /**
   * Extra height goes 70% to the web view and 30% to the console. Inside the console, the editor
   * and the log share extra width equally.
   */
  private val mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, fxPanel, consolePane)
  mainPane.setResizeWeight(0.7)
  fxPanel.setPreferredSize(new Dimension(1000, 600))
  consolePane.setPreferredSize(new Dimension(1000, 250))

  frame.setJMenuBar(menuBar)
  frame.add(toolbar, BorderLayout.NORTH)
  frame.add(mainPane, BorderLayout.CENTER)
  frame.add(statusBar, BorderLayout.SOUTH)
  frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE)
  frame.pack()
  frame.setVisible(true)
}
