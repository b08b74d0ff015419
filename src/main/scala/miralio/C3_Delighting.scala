/*
 * Samples one face from the morphable model and removes self-shadowing from its vertex colors. The
 * same white ambient light is rendered into per-vertex properties twice: once with a cached
 * Lambert PRT renderer that casts shadows, and once with the plain shader that casts none. Their
 * difference is subtracted from the linear-space colors, and the result is converted back to sRGB.
 * A panel shows the shadow term, the corrected mesh or the original mesh.
 */
package miralio

import java.awt.event.KeyEvent

import ch.dorralia.cs.gravis.tutorial.string2File
import ch.dorralia.cs.gravis.tutorial.figure.{InteractiveFigure, InteractiveRenderPanel}
import faces.paper.model.IlluminationCorrection
import faces.paper.utils.RGBsRGBConversion
import faces.render.prt.parametricrendering.PrtRenderParameter
import faces.render.prt.parametricrendering.decorators.{PersistentCaching, ProfiledTechnique}
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.utils.{SurfacePointPropertyExtension, _}
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.parameters.{ParametricRenderer, RenderParameter, SphericalHarmonicsLight}
import scalismo.utils.Random

object C3_Delighting extends App {

  scalismo.initialize()

  val momo = tutorial.prt.readMoMo("data/supplied/model2017-1_bfm_nomouth_l6.h5")

  /**
   * A fixed seed makes every run sample the same face.
   */
  implicit val rnd = Random(1024)

  val mesh = momo.sample() // the sampled triangle mesh with vertex colors, standard-sRGB-space
  val shape = mesh.shape
  val colorSRGB = mesh.color
  /**
   * Lighting arithmetic must happen in linear space, so the colors are converted here and
   * converted back to sRGB after the correction.
   */
  val colorLinear = mesh.color.mapPoints(srgba => RGBsRGBConversion.toLinear(srgba))
  val meshLinear = VertexColorMesh3D(shape, colorLinear)

  val technique = LambertTechnique.withDecorator(PersistentCaching(_)).withCachingPath("tmp/prt-cache/delighting")
    .withDecorator(new ProfiledTechnique(_))
  /**
   * Zero light bounces and five SH bands set up the shadowed transfer for the PRT renderer.
   */
  val prtParams = technique.getDefaultParameters(shape)
    .withColoredBrdf(colorLinear)
    .withLightBounces(0)
    .withShBands(5)

  val ambientIllumination = RenderParameter.default.withEnvironmentMap(SphericalHarmonicsLight.ambientWhite)

  val ambientStdUnshadowed = ambientIllumination.pixelShader(meshLinear) // no shadows
  val ambientPrtShadowed = technique.getRenderer(prtParams)
    .withClearColor(RGBA.WhiteTransparent)
    .createPixelShader(ambientIllumination, PrtRenderParameter.default)

  val inPropertyWithShadows = IlluminationCorrection.renderIntoPointProperty(shape.triangulation, ambientPrtShadowed)
  val inPropertyWithoutShadows = IlluminationCorrection.renderIntoPointProperty(shape.triangulation, ambientStdUnshadowed)

  /**
   * Alpha is dropped so that only color is subtracted. For example, 0.4 minus 0.6 gives -0.2.
   */
  def diff(a: RGBA, b: RGBA): RGBA = (a-b).noAlpha

  // shadowing as the difference between the shadowed and the unshadowed ambient rendering
  val shadowDifference = inPropertyWithShadows.combineWith(inPropertyWithoutShadows)(diff)

  /**
   * For a linear channel of 0.3 with a shadowed value of 0.4 and an unshadowed value of 0.6, the
   * difference is -0.2, so the corrected value is 0.3-(-0.2)=0.5.
   */
  val shadowCorrectedProperty = (colorLinear combineWith shadowDifference)(diff)
    .mapPoints(rgbaLinear => RGBsRGBConversion.toSRGB(rgbaLinear))

  val meshCorrected = VertexColorMesh3D(meshLinear.shape, shadowCorrectedProperty)

  // visualize
  val panel = new InteractiveRenderPanel() {
    override def render(renderParameter: RenderParameter): PixelImage[RGBA] = {
      val toggleGroup = input.getToggleGroup(KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3)
      toggleGroup match {
        // With no key pressed yet, the shadow term is shown.
        case Some(KeyEvent.VK_1) | None =>
          // Negating the difference turns shadowed areas bright, and pixels with no property value
          // become white.
          ParametricRenderer.renderPropertyImage(renderParameter, shape, shadowDifference.map{ _ * (-1.0)}) map { _.getOrElse(RGBA.White)}
        case Some(KeyEvent.VK_2) =>
          ParametricRenderer.renderParameterVertexColorMesh(renderParameter, meshCorrected, RGBA.WhiteTransparent)
        case Some(KeyEvent.VK_3) =>
          ParametricRenderer.renderParameterVertexColorMesh(renderParameter, mesh, RGBA.WhiteTransparent)
      }
    }
  }
  val figC3 = new InteractiveFigure("Demo", interactiveRenderPanel = panel)

}
