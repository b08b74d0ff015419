/*
 * Loads a morphable model's mean face, gets its shadowed SH transfer from a cache file or by
 * simulation, fits a PCA model over the per-vertex transfer vectors, and rebuilds each vertex's
 * transfer from 15 components. Each frame, render turns an SH light by the mouse drag, moves it
 * into the mesh's frame, draws a light preview and skybox, then rasterizes the mesh. Keys pick
 * Lambert shading with either transfer, or an error view comparing the two. All fields are set
 * once when the object initializes, before render is called.
 */
package faces.apps.prt.experiments.pca

import java.awt.event.KeyEvent
import javax.swing.JFrame

import scalismo.faces.render._
import scalismo.geometry.Vector3D
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.image.BufferedImageConverter

import faces.render.prt._
import faces.render.prt.numerics.SH._
import scalismo.faces.image.PixelImage
import scalismo.faces.color.{RGB, RGBA}
import faces.render.prt.render.utils.{CubeProjectionRenderer, SkyboxRenderer}
import faces.apps.prt.experiments.linalg.PCModel
import faces.apps.prt.experiments.linalg.PCModel._
import breeze.linalg.DenseVector
import faces.apps.prt.diagnostics.shaders.ErrorShader
import faces.apps.prt.experiments.pca.experimentutils.ExperimentUtils
import faces.apps.prt.ui.InteractiveApp
import faces.render.prt.io.PersistentCaching
import faces.render.prt.io.transferIO
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.render.shaders.LambertShader
import faces.render.prt.transfersimulation.Transfer

object Experiment5 extends JFrame with InteractiveApp {
  scalismo.initialize()

  val rootPath = "C:/Users/someone/Data/"
  val cachePath = "E:/tmp/cache/"

  // Config:
  val momoL5 = MoMoIO.read(rootPath + "momo/model2012-bfm-l5-rms.h5").get.neutralModel
  lazy val sampleCount = 40
  lazy val shOrder = 5

  val meanFace = momoL5.mean
  val mesh = meanFace.shape
  /**
   * The transfer is read from the cache path if present; otherwise it is simulated with
   * sampleCount samples at order shOrder and written there.
   */
  val transfer = PersistentCaching.loadOrGenerateAndStore(
    cachePath + "meanL5.transfer")(
    ExperimentUtils.getShadowTransferData(meanFace.shape, sampleCount, shOrder))
  /**
   * Each vertex's transfer matrix becomes one dense vector, so the PCA model sees one sample per
   * vertex.
   */
  val transferVectorized = Transfer.toSurfacePointProperty(transfer)
    .pointData.map(x => x.toDenseVector)
  val model = PCModel(transferVectorized)(DefaultVectorizer)

  val brdfRGB = faces.apps.prt.tools.getColoredBSDF(meanFace.color, getBRDF)
  /**
   * The base light is the SH projection of direction (0, 0, 1) at shOrder.
   */
  val lightRGB = project(Vector3D(0, 0, 1), shOrder)

  // Transfer reconstructed from the first 15 principal components
  val transferM = Transfer(
    mesh.triangulation,
    transferVectorized.map(t => model.project(t, 15).toDenseMatrix.reshape(25, 25)))

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    val renderParameters = defaultParams

    // Drag offsets are divided by 100 to give angles, so a vertical drag of 157 pixels gives 1.57.
    val lightRotation = SHRotation(dragged2.y / 100, dragged2.x / 100, 0.0)
    // The inverted pose takes the world-space light into object space, where the per-vertex
    // transfer is defined.
    val world2Object: SHRotation = SHRotation(renderParameters.pose.transform.inverted)
    val lightWorldRGB = lightRotation * lightRGB
    val lightObjRGB = world2Object * lightWorldRGB

    val shader = getShader(transferM, transfer, lightObjRGB)
    val buffer = new ZBuffer[RGBA](w, h, RGBA.BlackTransparent)

    // The preview and skybox are drawn first; the mesh then goes into the same z-buffer.
    CubeProjectionRenderer.inLowerRight(buffer).render(lightWorldRGB)
    SkyboxRenderer.render(buffer, lightWorldRGB, renderParameters)
    TriangleRenderer.renderMesh(mesh, renderParameters.pointShader, shader, buffer).toImage
  }

  // Space shows the actual transfer, S scales the error colors, keys 1-4 select the shader
  def getShader(transferActual: Transfer, transferExpected: Transfer, lightObjRGB: GreyOrRGB[DenseVector[Double]]) = {
    // By default the original simulated transfer (transferExpected) is shaded; holding space
    // shades the PCA reconstruction instead.
    val t = if (Input.getKey(KeyEvent.VK_SPACE)) transferActual else transferExpected
    // The S toggle switches between 4.0 and -1.0, which is handed unchanged to ErrorShader.
    val scale = if (Input.getToggled(KeyEvent.VK_S)) 4.0 else -1.0

    // If none of keys 1 to 4 is selected, the Lambert shader is used.
    Input.getToggleGroup(KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4).getOrElse(KeyEvent.VK_1) match {
      case KeyEvent.VK_1 => LambertShader((t, t, t), lightObjRGB, brdfRGB, mesh.vertexNormals)
      case KeyEvent.VK_2 => ErrorShader(
        transferActual, transferExpected, scale)(
        TransferErrorMeasures.frobeniusScaled)
      case KeyEvent.VK_3 => ErrorShader(
        transferActual, transferExpected, scale)(
        TransferErrorMeasures.ambientErrorAverage)
      case KeyEvent.VK_4 => ErrorShader(
        transferActual, transferExpected, scale)(
        TransferErrorMeasures.ambientErrorMaximum)
    }
  }

  def getBRDF = {
    val shSamples = SHProjectionSamples(1600, shOrder)
    // A clamped cosine to the first power, projected as a zonal harmonic, gives a normalized
    // diffuse convolution kernel.
    projectZH(
      (t: Double) => Math.pow(Math.max(Math.cos(t), 0.0), 1),
      shSamples).asConvolution.normalized
  }

  def getLightEnvironment = {
    val environmentTexture = PixelImageIO.read[RGB](rootPath + "env01.jpg")(BufferedImageConverter.ConverterRGB).get
    val environment = CylindricalEnvironmentMap(environmentTexture)

    val shSamples = SHProjectionSamples(1600, shOrder)
    val (r, g, b) = faces.apps.prt.tools.projectRGB(environment, shSamples)

    val brightLightDirection = Vector3D(0, 0, 1)
    // An exponent of 5 narrows the lobe around +z; the sinc window damps ringing from cutting off
    // at shOrder, and the same lobe is added to every channel.
    val brightLight = project(
      (v: Vector3D) => Math.pow(Math.max(v.dot(brightLightDirection), 0), 5),
      shSamples).normalized.windowed(sincWindow)

    (
      r + brightLight,
      g + brightLight,
      b + brightLight
    )
  }
}
