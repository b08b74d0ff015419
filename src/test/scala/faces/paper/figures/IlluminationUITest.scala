/*
 * Exercises IlluminationUI. One test checks that updatePanes renders a parameter into a pane and
 * converts the image from linear to sRGB. The other opens the full window, finds its sliders and
 * image panel by walking the component tree, and checks that choosing a spherical-harmonics
 * coefficient shows its value without re-lighting the face. The light is padded to nine
 * coefficients, so the component slider should span indices 0 to 8.
 */
package faces.paper.figures


import faces.paper.TinyFaceModel
import faces.paper.utils.RGBsRGBConversion
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import java.awt.{Container, Frame}
import javax.swing.{JSlider, SwingUtilities}
import scalismo.geometry.Vector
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
    // This renders the same parameter directly, in linear colour, as the reference for what the
    // pane should show after conversion.
    val linear = renderer.renderImage(param)(32, 32).toRGB
    assertTrue(linear.r > 0.05)
    // The pane must hold the sRGB form of the linear red value to within 1e-9, so the conversion
    // is applied exactly once.
    assertEquals(RGBsRGBConversion.toSRGB(linear).r, pane.image(32, 32).r, 1e-9)
  }

  // IlluminationUI: the component slider reaches every coefficient, and selecting one shows its value without changing the light
  @Test def componentSliderSelectsWithoutChangingTheLight(): Unit = {
    // Coefficient 1 gets a distinct colour, so selecting it on the component slider has a
    // recognisable value to display.
    val shl = IlluminationUI.padSH(SphericalHarmonicsLight.ambientWhite, 9).coefficients.updated(1, Vector(0.33, 0.2, 0.1))
    val param = RenderParameter.defaultSquare.fitToImageSize(64, 64).withEnvironmentMap(SphericalHarmonicsLight(shl))
    IlluminationUI.startUI(MoMoRenderer(TinyFaceModel.momo), MoMoRenderer(TinyFaceModel.momo), param)
    // The empty invokeAndWait blocks until the Swing events already queued by startUI have run, so
    // the frame and its sliders exist before they are looked up.
    SwingUtilities.invokeAndWait(() => ())
    // The window is found by its title prefix, and the last matching frame is taken.
    val frame = Frame.getFrames.filter(_.getTitle.startsWith("Spherical")).last
    def all(c: Container): Seq[java.awt.Component] = c.getComponents.flatMap(x => x +: all(x.asInstanceOf[Container]))
    // The pattern requires exactly three sliders. The second selects the coefficient and the third
    // shows the selected value.
    val Seq(_, component, value) = all(frame).collect { case s: JSlider => s }
    val pane = all(frame).collect { case p: ImagePanel[RGB @unchecked] => p }.head
    val before = pane.image
    component.setValue(1)
    assertEquals(23, value.getValue)
    // The pixel must be unchanged, which shows that moving the component slider only changes the
    // selection and not the light.
    assertEquals(before(32, 40), pane.image(32, 40))
    component.setValue(component.getMaximum)
    // Nine coefficients give a maximum index of 8.
    assertEquals(8, component.getMaximum)
    frame.dispose()
  }
}
