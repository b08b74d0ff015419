/*
 * Loads a morphable face model and builds a cached precomputed-radiance-transfer renderer, using
 * the Lambert technique and a linear transfer model sampled on a coefficient grid. Each render
 * call rotates a constant spherical-harmonics light by the secondary mouse drag and adds two point
 * lights that orbit over time. It then applies keyboard steps to the shape coefficients and passes
 * both parameter sets to the renderer. The coefficient sequence is a shared field, so key steps
 * accumulate across frames.
 */
package faces.apps.prt

import java.io.File

import breeze.linalg.DenseVector
import faces.apps.prt.ui._
import faces.render.prt._
import faces.render.prt.transfermodelling._
import faces.render.prt.parametricrendering._
import faces.render.prt.parametricrendering.decorators._
import faces.render.prt.parametricrendering.techniques._
import faces.render.prt.parametricrendering.techniques.parameters.LambertParameters
import faces.render.prt.render._
import faces.render.prt.numerics.SH.SHRotation
import faces.render.prt.transfermodelling.parametermodels.LambertParameterModel
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.{CoefficientGrid, CoefficientSelector, LinearTransferModel}
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.io.MoMoIO
import scalismo.faces.momo.{MoMo, MoMoCoefficients}
import scalismo.faces.parameters.MoMoInstance
import scalismo.faces.parameters.RenderParameter
import scalismo.geometry._

import scala.collection.mutable

object DemoMoMoRenderer extends App {
  scalismo.initialize()

  private val rootPath = "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/"
  private val momoPath: File = new File(rootPath + "momo/model2012-bfm-l5-rms.h5")
  private val momo: MoMo = MoMoIO.read(momoPath).get

  /**
   * Holds only the band-0 coefficient, sqrt(4π); since Y00 equals 1/sqrt(4π), this gives uniform
   * radiance of 1.
   */
  val light:DenseVector[Double] = DenseVector(1.0 * math.sqrt(4*math.Pi))

  /**
   * Profiling wraps the Lambert technique, and persistent caching under the given path wraps the
   * profiled one.
   */
  val technique:PersistentCaching[LambertParameters, Unit] = LambertTechnique
    .withDecorator(ProfiledTechnique(_))
    .withDecorator(PersistentCaching(_))
    .withCachingPath("./prtcache/momo/")
    .enableLoggingToConsole

  val momoCoefficients: Seq[MoMoCoefficients] = CoefficientGrid(CoefficientGrid.sampling_2p2_2p2_2p2_2p2_2p2)
  val renderingModel: RenderingModel.CompositeModelBuilder[LambertParameters, Unit] = faces.render.prt.transfermodelling.RenderingModel(technique)
      .withParameterModelTemplate(LambertParameterModel)
      .withTransferModelTemplate(LinearTransferModel(momo, momoCoefficients, CoefficientSelector.Shape(4)))

  val renderer: ParametricPrtMoMoRenderer[LambertParameters, Unit] = renderingModel.getParametricMoMoRenderer(momo).cached(5)

  /**
   * Twenty-five shape coefficients, all starting at zero; only the first three are changed by the
   * keys.
   */
  var coefficients:mutable.IndexedSeq[Double] = mutable.IndexedSeq.fill(25)(0.0)

  override def render(defaultRenderParameters:RenderParameter): PixelImage[RGBA] = {
    // Drag distance is divided by 100, so a 100-unit drag along y gives 1 for the first angle; the
    // third angle stays 0.
    val lightRotation = SHRotation(Input.mouseDraggedSecondary.y/100, Input.mouseDraggedSecondary.x/100, 0)
    val lightRotated = lightRotation * light

    // The same rotated vector is used for the red, green and blue channels, so the environment
    // light is uncoloured.
    val renderParameters = defaultRenderParameters.withEnvironmentMap(rgbSHVectorToScalismoLight((lightRotated, lightRotated, lightRotated)))
    .withMoMo(MoMoInstance(coefficients, IndexedSeq(0.0), IndexedSeq(0.0), null))

    // Nanoseconds divided by 10^6 and then by 10^3 gives seconds.
    val q = System.nanoTime() / 1000000.0 / 1000.0
    // Both lights orbit at radius 150 around (0,0,-830) with polar angle π/2. Their azimuths are q
    // and 2q, so after π seconds the first has made half a turn and the second a full turn.
    val prtParameters = faces.render.prt.parametricrendering.PrtRenderParameter.default.withoutLightIntensityFix
      .addPointLight(PointLight(Point3D(0, 0, -830) + Vector.fromSpherical(150, math.Pi / 2, q * 1), RGB(50000, 10000, 10000)))
      .addPointLight(PointLight(Point3D(0, 0, -830) + Vector.fromSpherical(150, math.Pi / 2, q * 2), RGB(0, 10000, 30000)))

    // W/S, E/D and R/F step the first three shape coefficients
    if(Input.getKeyDown('W')) coefficients(0) += 1.0
    if(Input.getKeyDown('S')) coefficients(0) -= 1.0
    if(Input.getKeyDown('E')) coefficients(1) += 1.0
    if(Input.getKeyDown('D')) coefficients(1) -= 1.0
    if(Input.getKeyDown('R')) coefficients(2) += 1.0
    if(Input.getKeyDown('F')) coefficients(2) -= 1.0

    renderer.renderImage(renderParameters, prtParameters)
  }

}
