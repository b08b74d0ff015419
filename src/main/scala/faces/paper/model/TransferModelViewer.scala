/*
 * Runs an interactive viewer that compares a face renderer using a linear transfer model against a
 * plain morphable-model renderer, side by side. main loads both face models and the transfer
 * model, then hands both renderers and a start parameter to start. start keeps the current
 * parameter, the selected expression component and two simulation flags as local mutable state
 * that every slider and button callback reads and writes. Each parameter change re-renders both
 * panes. The button lazily computes a full shadow simulation for the left pane and toggles it on
 * and off. Sphere and VisibilityRenderer are standalone renderers that start does not use.
 */
package faces.paper.model

import java.io.File
import javax.swing.JSlider

import faces.apps.prt.transferrenderer.EnvironmentMaps
import faces.paper.ParameterUtils
import faces.paper.figures.old.VaryPC
import faces.render.prt.numerics.SH.SHProjectionSamples
import faces.render.prt.parametricrendering.{ParametricPrtMoMoRenderer, TechniqueParameters}
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.LinearTransferModel
import scalismo.faces.gui.GUIBlock._
import scalismo.faces.gui.{GUIFrame, ImagePanel}
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.io.{MoMoIO, RenderParameterIO}
import scalismo.faces.mesh.ColorNormalMesh3D
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.image.{ImageBuffer, PixelImage}
import scalismo.faces.momo.MoMo
import scalismo.faces.render.{PlainRenderBuffer, TriangleRenderer, ZBuffer}
import scalismo.faces.sampling.face.{MoMoRenderer, ParametricImageRenderer, ParametricModel}
import scalismo.geometry.Vector
import scalismo.mesh.ConstantProperty
import scalismo.faces.utils.LanguageUtilities._

/**
 * Renders a sphere mesh in one constant colour. Only the environment map is taken from the
 * incoming parameter; pose, camera and image size all come from initSphere.
 */
case class Sphere(colorOfSphere: RGBA, initSphere: RenderParameter) extends ParametricImageRenderer[RGBA] {
    /**
     * Read once when the instance is built; .get throws if the mesh cannot be read.
     */
    val sphere = MSHMeshIO.read(new File("/home/mmuster/work/CVPR17/sphere/sphere.msh.gz")).get

  override def renderImage(param: RenderParameter): PixelImage[RGBA] = {
    val rpsNormalized = initSphere.copy(environmentMap = param.environmentMap)

    // The buffer is sized from initSphere, so the image size of the incoming parameter has no
    // effect.
    val bufferInit = ZBuffer[RGBA](initSphere.imageSize.width, initSphere.imageSize.height, RGBA.BlackTransparent)
    TriangleRenderer.renderMesh(sphere.triangleMesh, rpsNormalized.pointShader, rpsNormalized.pixelShader(new ColorNormalMesh3D(sphere.triangleMesh, ConstantProperty(sphere.triangleMesh.triangulation, colorOfSphere), sphere.triangleMesh.vertexNormals)), bufferInit)
    bufferInit.toImage
  }
}

/**
 * Draws the face mesh but keeps only triangles that a single bright light, aimed along the head
 * pose, reaches at all three corners.
 */
case class VisibilityRenderer(rnd: ParametricPrtMoMoRenderer[_ <: TechniqueParameters, _], shOrder: Int) extends ParametricImageRenderer[RGBA] {

  override def renderImage(parameters: RenderParameter): PixelImage[RGBA] = {

    // a vertex counts as visible if its transfer of a bright directed light is positive

    val transform = parameters.renderTransform
    val mesh = rnd.model.instance(parameters.momo.coefficients)
    val coeff = parameters.momo.coefficients
    // Per-vertex transfer for these coefficients, collapsed to one grey channel so each light
    // product has a single meaningful entry.
    val transfer = rnd.getTransfer(coeff).projectToGrey

    val buffer = ImageBuffer.makeInitializedBuffer(parameters.imageSize.width, parameters.imageSize.height)(RGBA.BlackTransparent)

    val dir = Vector.fromSpherical(1.0, parameters.pose.yaw, parameters.pose.pitch)
    // The light is projected onto spherical harmonics of order shOrder using 10000 samples.
    val l = EnvironmentMaps.brightLightDirected(dir, 0.5, SHProjectionSamples(10000, shOrder))
    // Holds one flag per mesh point in id order, so the filter below can index it with a point id.
    val visibility = mesh.shape.pointSet.pointIds.toIndexedSeq.map{ p =>
      val T = transfer.atPoint(p)
      // Only the first entry of the product is checked, and exactly zero counts as not visible.
      val t = T * l
      t(0) > 0.0
    }

    val img = buffer.toImage

    val pb: PlainRenderBuffer[RGBA] = new PlainRenderBuffer[RGBA](parameters.imageSize.width, parameters.imageSize.height, RGBA.BlackTransparent)

    // A triangle with two visible corners gives s = 2 and is not drawn. Only s = 3 passes the
    // filter.
    TriangleRenderer.renderMesh(mesh.shape, tid => {
      val triangle = mesh.shape.triangulation.triangle(tid)
      val s = triangle.pointIds.count(eck => visibility(eck.id))
      if (s == 3) true else false
    }, parameters.pointShader, parameters.imageSize.screenTransform, parameters.pixelShader(mesh), pb)

    pb.toImage
  }
}

object TransferModelViewer {

  /**
   * For example, face_3.rps matches, while face_3.png and light_3.rps do not.
   */
  def illumMatch(f: File): Boolean = if(f.getName.startsWith("face_") && f.getName.endsWith(".rps")) true else false

  def illuminationPaths() = new File("/home/jdoe/DriveBox/DriveBox/PhD/paper/prt/images/differenceLocalGlobalIllumination/").listFiles.filter{ f: File => illumMatch(f)}

  /**
   * Keeps only the environment map of each file. A file that cannot be parsed makes .get throw.
   */
  def illuminationsPrior() = illuminationPaths.map(f => RenderParameterIO.read(f).get.environmentMap)

  val shOrder = 3

  /**
   * Averages each channel separately, for example (1,0,0) and (0,0,1) give (0.5,0,0.5). An empty
   * sequence divides by zero and yields NaN channels.
   */
  def mean(col: IndexedSeq[RGB]) = {
    var (r, g, b) = (0.0, 0.0, 0.0)
    col.foreach { c =>
      r += c.r
      g += c.g
      b += c.b
    }
    val n = col.length
    RGB(r / n, g / n, b / n)
  }

  /**
   * Snaps the slider to whole-number ticks and draws them.
   */
  def tickedSlider(slider: JSlider): JSlider = withMutable(slider) { s =>
    s.setSnapToTicks(true)
    s.setPaintTicks(true)
    s.setMinorTickSpacing(1)
  }

  def start(rnd: ParametricImageRenderer[RGBA] with ParametricModel, rndLocal: ParametricImageRenderer[RGBA] with ParametricModel, init: RenderParameter) {

    // Covers minus to plus pi/2 in steps of pi/64, a sweep of 64 steps.
    val steps = -math.Pi/2 to math.Pi/2 by math.Pi/64
    // Each angle is the polar angle with azimuth fixed at zero, so the light directions sweep a
    // half circle in one plane.
    val dirs = steps.toIndexedSeq.map{ s =>
      val awayFromCenter = s
      val around = 0.0
      Vector.fromSpherical(1.0, awayFromCenter, around)
    }

    // The illumination slider indexes this sequence. Index 0 is the start light, then the lights
    // read from files, then ambient white, then the directed sweep.
    val illuminations = IndexedSeq(init.environmentMap) ++ illuminationsPrior ++ IndexedSeq(SphericalHarmonicsLight.ambientWhite) ++ dirs.map(v => EnvironmentMaps.makeBrightIlluminationDirected(v))

    // init panel
    val initRnd = rnd.renderImage(init)
    // Both panes start with the image from rnd, and the right pane shows rndLocal's output only
    // after the first update.
    val pane = ImagePanel(512, 512)(initRnd.map(_.toRGB))
    val paneLocal = ImagePanel(512, 512)(initRnd.map(_.toRGB))

    val paneWithRenderer = IndexedSeq(rnd -> pane, rndLocal -> paneLocal)
    var currentParam = init
    var currentComponent = 0
    var renderingWithSim = initRnd.map(_.toRGB)
    var currentRendering = initRnd.map(_.toRGB)
    var simulationIsRecent = false
    var simulationImageActive = false

    // Any parameter change invalidates the cached simulation and puts the live rendering back.
    def updatePanes(param: RenderParameter) = {
      paneWithRenderer.foreach{case (r, p) => p.updateImage(r.renderImage(param).map(_.toRGB))}
      simulationIsRecent = false
      simulationImageActive = false
    }

    def valueSliderChange(value: Int) = {
      // from slider coordinates to pc value
      val v = (value.toDouble / 10.0) - 2.0
      currentParam = ParameterUtils.insertCoeff(currentParam, VaryPC.changePCExpression(currentComponent, v, ParameterUtils.extractCoeff(currentParam)))
      updatePanes(currentParam)
    }
    val valueSlider = tickedSlider(slider(0, 40, 20)(valueSliderChange)(0))

    def componentSliderChange(component: Int) = {
      // from pc value to slider coordinates
      currentComponent = component
      // This is the inverse mapping, so a coefficient of 0.7 gives round(27.0) = 27. Values beyond
      // plus or minus 2 land outside the slider's range.
      val v = math.round((ParameterUtils.extractCoeff(currentParam).expression(currentComponent) + 2.0) * 10).toInt
      valueSlider.setValue(v)
    }
    val componentSlider = tickedSlider(slider(0, 5, 0)(componentSliderChange)(0))

    def illuminationSliderChange(illumId: Int) = {
      val illum = illuminations(illumId)
      currentParam = currentParam.withEnvironmentMap(illum)
      updatePanes(currentParam)
    }

    // The costly simulation runs only once for each parameter state, because updatePanes clears
    // simulationIsRecent. Later presses then just swap the left pane between the simulated image
    // and the saved live image.
    def buttonAction(): Unit = {
      if(!simulationIsRecent) {
        val mesh = rnd.instance(currentParam)
        // The current mesh is written to a temporary file before simulating; a failed write throws
        // here.
        MSHMeshIO.write(mesh, new File("/tmp/currentModelViewer.msh.gz")).get
        val fullSimulator = DefaultRenderingModel.getRenderer(mesh.shape, mesh.color)
        renderingWithSim = fullSimulator.renderImage(currentParam).map(_.toRGB)
        simulationIsRecent = true
      }
      if(!simulationImageActive) {
        // The live image is saved so the next press can restore it.
        currentRendering = pane.image
        pane.updateImage(renderingWithSim)
        simulationImageActive = true
      } else {
        pane.updateImage(currentRendering)
        simulationImageActive = false
      }
    }

    val simulationButton = button("Simulate Shadows", buttonAction)

    val illuminationSlider = tickedSlider(slider(0, illuminations.length - 1, 0)(illuminationSliderChange)(0))
    val sliders = stack(componentSlider, valueSlider, illuminationSlider)
    val panes = shelf(paneWithRenderer.map(_._2))
    val content = stack(panes, sliders, simulationButton)

    GUIFrame("Expressions with self-shadowing").display(content)
  }

  def main(args: Array[String]) {
    // Scalismo's native libraries must be initialised before the model files are read.
    scalismo.initialize()
    val level = "l7"
    val modelType = "bfm"

    val modelFn = new File("/home/jdoe/work/gamma-correct/model/basel_synthetic_l7_bfm_pca.h5")
    val model: MoMo = MoMoIO.read(modelFn).get

    // The shadow-corrected model feeds only the transfer renderer; the plain model above backs
    // rndLocal.
    val modelShadowsFn = new File("/home/jdoe/work/gamma-correct-shadow-correct/model/basel_synthetic_l7_bfm_pca_shadow_corrected.h5")
    val modelShadows: MoMo = MoMoIO.read(modelShadowsFn).get

    val transferModelFn = new File("/home/jdoe/work/Code/faces-scala-prt/fit/models/transfer_basel_synthetic_l7_bfm_nTraining_432_shOrder_3_shadowCorrected.h5")
    val transferModel: LinearTransferModel = LinearTransferModelIO.readTransferModel(transferModelFn).get
    val transferRnd = DefaultRenderingModel.withLinearTransferModel(modelShadows, transferModel)

    val rndLocal = MoMoRenderer(model)

    val parameter = RenderParameter.defaultSquare
    // Trims the default coefficients to 7, 7 and 5 entries before building the start parameter.
    val instanceCoeffs = parameter.momo.withNumberOfCoefficients(7, 7, 5).coefficients
    val param = ParameterUtils.makeDefaultParam(parameter, instanceCoeffs)

    // call viewer
    start(transferRnd, rndLocal, param)
  }

}
