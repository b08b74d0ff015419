/*
 * Shows tutorial pages in a JavaFX WebView placed inside a Swing JFXPanel, and sends their Scala
 * code to the interpreter console. The companion's `apply` builds the view on the FX thread, and
 * the constructor then registers the engine handlers through `initialize`. After each successful
 * load of a `file:` or `jar:` page, the page's window gets an `actionBridge` object and the setup
 * script, which adds Run buttons and double-click execution. Pressing Enter runs the current
 * selection. Engine work runs on the FX thread, widget updates are passed to Swing, and
 * interpreter failures are shown with `alert`.
 */
package ch.dorralia.cs.gravis.tutorial

import java.io.{File, PrintWriter}
import java.net.URI

import ch.dorralia.cs.gravis.tutorial.interpreter.InterpreterConsole
import com.sun.glass.ui.Application
import javafx.application.Platform
import javafx.beans.value.{ChangeListener, ObservableValue}
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.input.{KeyCode, KeyEvent}
import javafx.scene.layout.BorderPane
import javafx.scene.paint.Color
import javafx.scene.web.{WebErrorEvent, WebView}
import netscape.javascript.JSObject
import scalismo.faces.gui.GUIBlock._

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
  * Web view showing the tutorial pages and running their Scala code examples in the console.
  */
private[tutorial] case class TutorialWebView private(
                                         gui: GUIComponents,
                                         webView: WebView,
                                         console: InterpreterConsole,
                                         onLocationChanged: String => Unit
                                       ) {
  
  import ThreadHelpers._
  import TutorialWebView._
  
  // exposed to the page's JavaScript as "actionBridge"
  private object ActionBridge {
    /**
     * Called from page JavaScript; it hands the text to the outer `runCode`, which trims it.
     */
    def runCode(s: String): Unit = TutorialWebView.this.runCode(s)
    def log(s: String): Unit = println(s)
  }
  
  def openUrl(url: String): Unit = runInFX {
    webView.getEngine.load(url)
  }
  
  def back(): Unit = runInFX {
    // `.get` rethrows a script failure inside the FX task instead of dropping it.
    executeScript("history.back()").get
  }
  
  def forward(): Unit = runInFX {
    executeScript("history.forward()").get
  }
  
  def changeFontSize(increase: Boolean): Unit = runInFX{
    // Each step scales by 1.1, so starting from 1.0, two increases give 1.21. One decrease after
    // one increase returns to 1.0, up to floating-point rounding.
    if(increase) webView.setFontScale(webView.getFontScale * 1.1)
    else webView.setFontScale(webView.getFontScale / 1.1)
  }
  
  private def initialize(): Unit = {
    // Keeps the JavaFX runtime alive when its last window closes, so the embedded view can still
    // be used.
    Platform.setImplicitExit(false)
    val engine = webView.getEngine
    engine.setUserDataDirectory(new File(Application.GetApplication.getDataDirectory, "webview-internal"))
    
    engine.setOnAlert(event => runInSwing {
      alert(event.getData)
    })
    engine.setOnError((event: WebErrorEvent) => runInSwing {
      new PrintWriter(console.logPane.writer).println(event.getMessage)
    })
    
    // The engine location is read on the FX thread, then the Swing widgets are updated on the
    // Swing thread.
    engine.setOnStatusChanged(event => runInFX {
      val location = engine.getLocation
      runInSwing {
        gui.urlBox.setText(location)
        gui.statusBar.setText("Ok. " + location)
      }
    })
    
    engine.getLoadWorker.stateProperty().addListener(new ChangeListener[Worker.State] {
      override def changed(observable: ObservableValue[_ <: Worker.State], oldValue: Worker.State, newValue: Worker.State): Unit = {
        // Each load creates a new `window` object, so the bridge and the script are installed
        // again after every successful load, but only on bundled pages.
        if (newValue == Worker.State.SUCCEEDED && isTutorialPage(engine.getLocation)) {
          val windowJSObject = executeScriptWithResult[JSObject]("window").get
          windowJSObject.setMember("actionBridge", ActionBridge)
          // The returned `Try` is ignored, so a failing setup script leaves the page without
          // buttons and reports nothing.
          executeScript(setupScript)
        }
      }
    })
    
    webView.setOnKeyPressed((event: KeyEvent) => {
      if (event.getCode == KeyCode.ENTER) {
        // If reading the selection fails, nothing runs. Otherwise the interpretation is started in
        // a Future, away from the FX event handler.
        val selectedText = Try(engine.executeScript("window.getSelection().toString()").toString)
        selectedText.map(s => {

          Future {
            val runner = console.interpretFromHTMLPane(s)
            runner.andThen { 
              case Success(_) =>
              case Failure(f) => alert("failure: " + f)
            }
          }          
          
        })
      }
    }
    )
  }
  
  private def runCode(s: String) = {
    // Surrounding whitespace is trimmed. A success is ignored, and a failure is shown in an alert
    // dialog.
    console.interpretFromHTMLPane(s.trim).andThen{
      case Success(_) =>
      case Failure(f) => alert("failure: " + f)
    }
  }
  
  
  // tutorial pages are bundled resources, loaded from the file system or from a jar
  private def isTutorialPage(location: String): Boolean =
    Try(new URI(location).getScheme).toOption.flatMap(Option(_))
      .exists(s => s.equalsIgnoreCase("file") || s.equalsIgnoreCase("jar"))

  private def executeScript(script: String): Try[Any] = Try {
    webView.getEngine.executeScript(script)
  }
  private def executeScriptWithResult[T](script: String): Try[T] = Try {
    // Because `T` is erased, this cast is not checked here; a wrong type fails later, where the
    // value is used.
    webView.getEngine.executeScript(script).asInstanceOf[T]
  }
  
  // This runs last in the constructor, after all fields are set.
  initialize()
}

/**
 * Holds the factory and `setupScript`. For each `pre.sourceCode.scala` block, the script appends a
 * Run button and a double-click handler, which select the block's first Scala `code` element and
 * pass its text to `actionBridge.runCode`.
 */
private[tutorial] object TutorialWebView {
  
  def apply(
      gui: GUIComponents,
      fxPanel: JFXPanel,
      console: InterpreterConsole,
      onLocationChanged: (String) => Unit): Future[TutorialWebView] = {

    import ThreadHelpers._
    // The WebView and its scene are created on the FX thread; the returned Future completes with
    // the initialized view.
    futureFX{
      Platform.setImplicitExit(false)
      val webView = new WebView
      
      val borderPane = new BorderPane(webView)
      val scene = new Scene(borderPane, Color.LIGHTGRAY)
      fxPanel.setScene(scene)
      
      TutorialWebView(gui, webView, console, onLocationChanged)
    }

  }
  
  // adds run buttons and double-click execution to the Scala code blocks of a page
  private val setupScript =  """
      function executeCode(code) {
        // noinspection JSUnresolvedVariable, JSUnresolvedFunction
        actionBridge.runCode(code.textContent);
      }

      var eleList = document.querySelectorAll("pre.sourceCode.scala");
      for(var i = 0; i < eleList.length; i++) {
        const button = document.createElement("input");
        button.value = "Run";
        button.type = "button";
        button.className = "runButton";
        button.onclick = function() {
          const codeList = this.parentElement.querySelectorAll("code.sourceCode.scala");
          const code = codeList[0];
          executeCode(code)
        };

        eleList[i].parentElement.appendChild(button);

        eleList[i].addEventListener("dblclick", function(){
          const codeList = this.querySelectorAll("code.sourceCode.scala");
          const code = codeList[0];

          const range = document.createRange();
          range.selectNode(code);

          const select = window.getSelection();
          select.removeAllRanges();
          select.addRange(range);

          executeCode(code)
        });
    }"""
  
}
