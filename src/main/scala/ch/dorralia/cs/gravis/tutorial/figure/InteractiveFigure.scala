/*
 * A window that builds its render panel, runs init() on it and then packs itself. It also gives
 * render code guarded access to the render parameters.
 */
package ch.dorralia.cs.gravis.tutorial.figure

import scalismo.faces.parameters.RenderParameter
import scalismo.faces.color.RGBA

class InteractiveFigure
(title: String,
 defaultWidth: Int = 640,
 defaultHeight: Int = 480,
 backgroundColor: RGBA = RGBA.White * 0.9,
 interactiveRenderPanel: InteractiveRenderPanel) extends InteractiveRenderWindow(defaultWidth, defaultHeight, title, interactiveRenderPanel) {

  private var _renderParameters: RenderParameter = null
  protected def renderParameters = {
    // The field stays null unless it has been set, so any access while it is unset fails the
    // assertion.
    assert(_renderParameters != null, "Render parameters can only be accessed within the render() method.")
    _renderParameters
  }

  /**
   * The image size from the render parameters, as a 2D vector of width and height.
   */
  def figureSize = scalismo.geometry.Vector.parametricToConcrete2D(scalismo.geometry.Vector(renderParameters.imageSize.width, renderParameters.imageSize.height))

  interactiveRenderPanel.init()

  pack()
}
