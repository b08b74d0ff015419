package faces.apps.prt.ui

import javax.swing.WindowConstants

import ch.dorralia.cs.gravis.tutorial.figure.{InteractiveFigure, InteractiveRenderPanel}
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.parameters.RenderParameter

/** Window of the [[App]] programs: the tutorial's figure panel (per-frame parameters, mouse and key input) in its figure window. */
abstract class InteractiveRenderWindow(width: Int, height: Int, title: String) {
  val panel: InteractiveRenderPanel = new InteractiveRenderPanel(width, height, title) {
    def render(param: RenderParameter): PixelImage[RGBA] = InteractiveRenderWindow.this.render(param)
  }

  def Input: ch.dorralia.cs.gravis.tutorial.figure.Input = panel.input

  def render(param: RenderParameter): PixelImage[RGBA]

  /** Opens the window; closing it ends the program. */
  protected def init(): Unit =
    new InteractiveFigure(title, width, height, interactiveRenderPanel = panel).setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE)
}
