package ch.dorralia.cs.gravis.tutorial.figure

import scalismo.faces.color.RGB
import scalismo.faces.gui.{GUIBlock, ImagePanel}
import scalismo.faces.image.{BufferedImageConverter, PixelImage}

/**
  * Shows an image with a caption in a window
  *
  * @param caption text to show below the image
  * @param pixelImage the image to display
  */
case class ImageView(caption : String, pixelImage : PixelImage[RGB]) {
  import GUIBlock._

  val guiLabel = label(caption)
  val guiImagePanel = ImagePanel(pixelImage)(BufferedImageConverter.ConverterRGB)
  /**
   * The window titled "Renderer" opens during construction; the empty blocks pad around the image.
   */
  val guiFrame = shelf(
    empty,
    stack(
      empty,
      guiImagePanel,
      guiLabel
    ),
    empty
  ).displayIn("Renderer")

}

object ImageView {

  def main(args: Array[String]) {
    // Pixels where a + b is a multiple of 10 are white, giving diagonal stripes.
    ImageView("Test", PixelImage(500, 500, (a, b) => if ((a + b) % 10 == 0) RGB.White else RGB.Black))
  }

}
