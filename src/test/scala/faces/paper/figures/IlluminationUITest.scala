package faces.paper.figures


import faces.paper.TinyFaceModel
import faces.paper.utils.RGBsRGBConversion
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import scalismo.faces.color.RGB
import scalismo.faces.gui.ImagePanel
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.sampling.face.MoMoRenderer

class IlluminationUITest {

  // IlluminationUI: a change re-renders every pane with its renderer and shows it in sRGB
  @Test def panesShowTheirRenderingInSRGB(): Unit = {
    val model = TinyFaceModel.momo
    val param = RenderParameter.defaultSquare.fitToImageSize(64, 64).withEnvironmentMap(IlluminationUI.padSH(SphericalHarmonicsLight.ambientWhite, 9))
    val renderer = MoMoRenderer(model)
    val pane = ImagePanel(64, 64, PixelImage(64, 64, (_, _) => RGB.Black), BufferedImageConverter.ConverterRGB)
    IlluminationUI.updatePanes(IndexedSeq((renderer, pane)))(param)
    val linear = renderer.renderImage(param)(32, 32).toRGB
    assertTrue(linear.r > 0.05)
    assertEquals(RGBsRGBConversion.toSRGB(linear).r, pane.image(32, 32).r, 1e-9)
  }
}
