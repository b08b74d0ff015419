/*
 * Compares three renderings of the same face, the model's standard renderer and two precomputed
 * radiance transfer techniques, and shows the one picked by the held key. The object body loads
 * the morphable model, builds its mean face and sets up the three renderers once. The application
 * then calls render with each parameter set. Everything render reads is built in the object body,
 * so it has to be initialised before render runs.
 */
package faces.apps.prt

import java.awt.event.KeyEvent
import java.io.File

import faces.apps.prt.ui.App
import faces.render.prt.parametricrendering.techniques._
import faces.render.prt.parametricrendering.{ParametricPrtImageRender, PrtRenderParameter}
import breeze.linalg.DenseVector
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.image.PixelImage.implicits._
import scalismo.faces.io.MoMoIO
import scalismo.faces.parameters.{MoMoInstance, RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.sampling.face.MoMoRenderer

object InteractiveVerification extends App {

  /**
   * Held key 1 selects the Lambert PRT rendering and key 2 the universal PRT rendering; with
   * neither held, the standard renderer's image is returned.
   */
  override def render(renderParameters: RenderParameter): PixelImage[RGBA] = {
    val params = renderParameters
      .withMoMo(momoParams)
      .withEnvironmentMap(SphericalHarmonicsLight.fromBreezeVector(DenseVector.fill(3)(math.sqrt(4*math.Pi))))

    val paramsPrt = PrtRenderParameter.default.withLightIntensityFix

    val stdImage = stdRenderer.renderImage(params)
    val prtImage = lamRenderer.renderImage(params)

    val diff = stdImage - prtImage

    // scaled absolute difference image, masked by the standard rendering's alpha; the result is not used
    ((diff.map(c => RGBA(c.r.abs + c.g.abs + c.b.abs) / 3.0 * 30.0)) x stdImage.map(i => RGBA(1.0,i.a)))

    // key '1' shows the Lambert PRT rendering, key '2' the universal PRT rendering
    if(Input.getKey(KeyEvent.VK_1))
      lamRenderer.renderImage(params, paramsPrt)
    else if(Input.getKey(KeyEvent.VK_2))
      uniRenderer.renderImage(params, paramsPrt)
    else
      stdRenderer.renderImage(params)
  }

  // This must run before MoMoIO.read, which needs Scalismo's native libraries.
  scalismo.initialize()

  private val rootPath = "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/"

    private val momoPath = new File(rootPath + "momo/model2012-bfm-l5-rms.h5")

  private val imageOutputPath: File = new File("./temp")

  private val imageIdIterator = Iterator.from(0)

  private val momo = MoMoIO.read(momoPath).get

  private val momoParams = MoMoInstance(
    IndexedSeq(0.0),
    IndexedSeq(0.0),
    IndexedSeq(0.0),
    new java.net.URI("")
  )
  /**
   * Zero coefficients yield the model's mean shape and colour, which the PRT techniques precompute
   * against.
   */
  private val momoInstance = momo.instance(momoParams.coefficients)

  val shBands = 3

  val lambert = LambertTechnique
  /**
   * Both techniques use 3 SH bands to match the environment map, no occlusion and no bounces, so
   * they should agree with the standard Lambert rendering.
   */
  val parametersLambert = lambert.getDefaultParameters(momoInstance.shape)
      .withoutOcclusion
      .withShBands(shBands)
      .withOcclusionRaycastSamples(625)
      .withColoredBrdf(momoInstance.color)
      .withLightBounces(0)
  val universal = UniversalPrtTechnique
  val parametersUniversal =  universal.getDefaultParameters(momoInstance.shape)
      .withShBands(shBands)
      .withoutOcclusion
      .withOcclusionRaycastSamples(625)
      .withColoredBsdf(momoInstance.color, 64, 40*40)
      .withLightBounces(0)
      .shadeInSurfaceSpace
  /**
   * Each renderer's precomputation runs here, once, when the object is initialised.
   */
  val lamRenderer: ParametricPrtImageRender = lambert.getRenderer(parametersLambert)

  val uniRenderer: ParametricPrtImageRender = universal.getRenderer(parametersUniversal)

  val stdRenderer = MoMoRenderer(momo)
}
