/*
 * Shows two face renderers side by side in a Swing window, with sliders that change the head yaw
 * and single spherical harmonics light coefficients. Both panes re-render after every change. main
 * loads the models, builds a transfer-based renderer and a plain MoMo renderer, pads a preset
 * environment map to nine coefficients and passes everything to startUI. In startUI the slider
 * callbacks share mutable local state, so each edit starts from the latest parameter and not from
 * the initial one.
 */
package faces.paper.figures

import javax.swing.{Box, JSlider}
import scalismo.faces.gui.{GUIBlock, GUIFrame, ImagePanel, MappedSlider}
import scalismo.faces.image.BufferedImageConverter
import scalismo.faces.parameters._
import scalismo.faces.sampling.face.ParametricImageRenderer
import java.io.File

import faces.apps.prt.transferrenderer.EnvironmentMaps
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.io.MoMoIO
import faces.paper.ParameterUtils
import faces.paper.model.{DefaultRenderingModel, LinearTransferModelIO}
import faces.paper.utils.RGBsRGBConversion.toSRGB
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.LinearTransferModel
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.faces.utils.LanguageUtilities._
import scalismo.geometry.{Vector, Vector3D}

object IlluminationUI {
  // enable minor ticks and snapping to them
  def tickedSlider(slider: JSlider): JSlider = {
    // The block changes the slider in place, and withMutable returns that same slider so this can
    // wrap slider construction.
    withMutable(slider) { s =>
      s.setSnapToTicks(true)
      s.setPaintTicks(true)
      // A minor spacing of 1 plus snapping means the slider only rests on whole values, which the
      // callbacks below depend on.
      s.setMinorTickSpacing(1)
    }
  }

  // re-render every pane with its renderer, converted to sRGB
  def updatePanes(paneWithRenderer: IndexedSeq[(ParametricImageRenderer[RGBA], ImagePanel[RGB])])(param: RenderParameter): Unit = {
    // Each pane is redrawn by its own renderer. toRGB drops alpha, and toSRGB converts the pixels
    // for display.
    paneWithRenderer.foreach { case (renderer: ParametricImageRenderer[RGBA], p: ImagePanel[RGB]) => p.updateImage(renderer.renderImage(param).map(px => toSRGB(px.toRGB))) }
  }

  def startUI(rendererLeft: ParametricImageRenderer[RGBA],
              rendererRight: ParametricImageRenderer[RGBA],
              initialParam: RenderParameter): Unit = {

    // image panels with rendered images of the left and right renderer
    val paneLeft = ImagePanel(initialParam.imageSize.width, initialParam.imageSize.height, rendererLeft.renderImage(initialParam).map { px => toSRGB(px.toRGB) }, BufferedImageConverter.ConverterRGB)
    val paneRight = ImagePanel(initialParam.imageSize.width, initialParam.imageSize.height, rendererRight.renderImage(initialParam).map { px => toSRGB(px.toRGB) }, BufferedImageConverter.ConverterRGB)

    // The pair order ties each renderer to its pane and also sets the left-to-right layout built
    // below.
    val paneWithRenderer = IndexedSeq((rendererLeft, paneLeft), (rendererRight, paneRight))

    // render new updates
    val updater: (RenderParameter) => Unit = param => {
      updatePanes(paneWithRenderer)(param)
    }

    // sliders
    var currentParam = initialParam
    // Index of the coefficient the value slider edits. It starts at 0 to match the component
    // slider's initial position.
    var currentComponent = 0
    // Set while the component slider moves the value slider, so selecting leaves the light as it is.
    var selecting = false

    def sliders(): Box = {

      val rotSliderChange = (value: Double) => {
        // Maps the slider range 0..50 to a yaw of -π/4..π/4. The initial value 20 gives 0.2π -
        // 0.25π ≈ -0.157 rad, and 25 gives zero yaw.
        val v = (value / 50.0) * math.Pi / 2 - math.Pi / 4;
        val pose = currentParam.pose.copy(yaw = v)
        currentParam = currentParam.copy(pose = pose)
        updater(currentParam)
        println(currentParam.environmentMap.coefficients)
      }
      val rotSlider = tickedSlider(MappedSlider(0, 50, 20, rotSliderChange, 0))

      // Maps 0..40 to -2..2, so 20 gives 0. padTo makes sure the index exists, and all three
      // channels get the same value, which makes the light grey.
      val valueSliderChange = (value: Double) => if (!selecting) {
        val v = (value / 10.0) - 2.0;
        val shl = currentParam.environmentMap.coefficients.padTo(initialParam.environmentMap.coefficients.length, Vector3D.zero)
        val newShl = shl.updated(currentComponent, Vector3D(v, v, v))
        currentParam = currentParam.withEnvironmentMap(currentParam.environmentMap.copy(newShl))
        updater(currentParam)
        println(currentParam.environmentMap.coefficients)
      }
      val valueSlider = tickedSlider(MappedSlider(0, 40, 20, valueSliderChange, 0))

      val componentSliderChange = (value: Double) => {
        currentComponent = value.toInt
        val coeff = currentParam.environmentMap.coefficients
        selecting = true
        // Inverse of the value mapping, using the red channel: a coefficient of 0.5 puts the
        // slider at 25. The selecting flag stops the resulting callback from overwriting all
        // channels with that value.
        valueSlider.setValue(((Vector.parametricToConcrete3D(coeff(currentComponent)).x + 2.0) * 10).toInt)
        selecting = false
        println(currentComponent)
      }
      // Picks which coefficient the value slider edits, index 0 to the last initial coefficient.
      val componentSlider = tickedSlider(MappedSlider(0, initialParam.environmentMap.coefficients.length - 1, 0, componentSliderChange, 0))

      GUIBlock.stack(rotSlider, componentSlider, valueSlider)
    }

    // Image panes go in a row in pair order, and the sliders are stacked beneath them.
    val panes = GUIBlock.shelf(paneWithRenderer.map(_._2): _*)
    val content = GUIBlock.stack(panes, sliders())

    val frame = GUIFrame("Spherical Harmonics Light Disigner")
    // construct frame displaying the panels
    frame.display(content)
  }

  /**
    * pad spherical harmonics light coefficients with zeros
    */
  def padSH(sh: SphericalHarmonicsLight, n: Int): SphericalHarmonicsLight = {
    // Appends zero vectors only up to n. A light that already has n or more coefficients is
    // returned unchanged.
    SphericalHarmonicsLight(sh.coefficients.padTo(n, Vector3D.zero))
  }

  def main(args: Array[String]) {
    // Three bands give 3 * 3 = 9 coefficients, the length the environment map is padded to.
    val nbands = 3

    // must be called before any other call to initialize memory and other things
    scalismo.initialize()

    val modelFn = new File("/home/jdoe/work/gamma-correct/model/basel_synthetic_l7_bfm_pca.h5")
    val model = MoMoIO.read(modelFn).get

    val modelShadowsFn = new File("/home/jdoe/work/gamma-correct-shadow-correct/model/basel_l7_face12_pca_shadow_corrected.h5")
    val modelShadows = MoMoIO.read(modelShadowsFn).get

    val transferModelFn = new File("/home/jdoe/work/Code/faces-scala-prt/fit/models/transfer_basel_synthetic_l7_bfm_nTraining_432_shOrder_3_shadowCorrected.h5")
    val transferModel: LinearTransferModel = LinearTransferModelIO.readTransferModel(transferModelFn).get
    DefaultRenderingModel.withLinearTransferModel(modelShadows, transferModel)
    // The left pane uses exact transfer on the shadow-corrected model. The right pane uses plain
    // MoMo rendering of the other model.
    val rndTransfer = DefaultRenderingModel.withExactTransfer(modelShadows)

    val rndLocal = MoMoRenderer(model)

    val parameter = RenderParameter.defaultSquare
      .withEnvironmentMap(padSH(EnvironmentMaps.Shadow.noseShadow, nbands * nbands))

    // Resizes the instance to 7, 7 and 5 coefficients before it is turned into the default
    // parameter.
    val instanceCoeffs = parameter.momo.withNumberOfCoefficients(7, 7, 5).coefficients

    val param = ParameterUtils.makeDefaultParam(parameter, instanceCoeffs)

    startUI(rndTransfer, rndLocal, param)
  }

}
