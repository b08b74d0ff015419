package tutorial

import java.awt.event.KeyEvent

import ch.dorralia.cs.gravis.tutorial.figure.{InteractiveFigure, InteractiveRenderPanel}
import scalismo.faces.color.RGBA
import scalismo.faces.image.ImageBuffer
import scalismo.faces.parameters.RenderParameter

object Test {

  def main(args: Array[String]): Unit = {

    // Each panel keeps its own label text, so console output and the label show which window saw
    // the key.
    class TestPanel(test : String) extends InteractiveRenderPanel(200,200) {
      val metricLabel = new javax.swing.JLabel()
      this.add(metricLabel)
      metricLabel.setVisible(true)
      // Key presses reach the panel's input only when it can take focus.
      this.setFocusable(true)

      override def render(param: RenderParameter) = { //will be called automatically when parameters are changed

        // The key is checked only when render runs, so a press prints nothing unless a render
        // happens while it is held.
        if (this.input.getKey(KeyEvent.VK_LEFT)) { //keyboard input access
          println("left "+test)
          println(this.input)
          metricLabel.setText(test)
        }

        //render scene with given parameter
        ImageBuffer.makeConstantBuffer(200,200,RGBA(0,0,1)).toImage
      }
    }

    val panel = new InteractiveRenderPanel(200,200) {
      override def render(param: RenderParameter) = { //will be called automatically when parameters are changed

        if (this.input.getKey(KeyEvent.VK_LEFT)) { //keyboard input access
          println("left")
          println(this.input)
        }

        //render scene with given parameter
        ImageBuffer.makeConstantBuffer(200,200,RGBA(0,0,1)).toImage
      }
    }

    val panel2 = new InteractiveRenderPanel(200,200) {
      override def render(param: RenderParameter) = { //will be called automatically when parameters are changed

        if (this.input.getKey(KeyEvent.VK_LEFT)) { //keyboard input access
          println("leftererer")
          println(this.input)
        }

        //render scene with given parameter
        ImageBuffer.makeConstantBuffer(200,200,RGBA(0,0,1)).toImage
      }
    }

    // Two separate windows, titled "blubb 0" and "blubb 1", each with its own panel and label.
    for (i <- 0 until 2) {
      val p1 = new TestPanel(i.toString)
      new InteractiveFigure("blubb "+i,200,200,interactiveRenderPanel = p1)
    }

    new InteractiveFigure("Test2",200,200,interactiveRenderPanel = panel2)
    new InteractiveFigure("Test",200,200,interactiveRenderPanel = panel)

  }
}
