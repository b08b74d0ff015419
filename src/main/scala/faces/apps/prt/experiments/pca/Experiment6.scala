/*
 * Shows a morphable-model face lit through spherical-harmonic radiance transfer, and compares a
 * PCA approximation of that transfer with cached simulated transfer. At startup it reads the model
 * and the cached transfer for a grid of face coefficients, then loads or builds the PCA model on
 * disk. get and getRandom return a mesh, its approximated transfer and its simulated transfer.
 * Each render call rotates the light by mouse drag and reloads that triple when arrow or R keys go
 * down. It then draws the mesh with Lambert shading or with one of three per-vertex error shaders.
 */
package faces.apps.prt.experiments.pca

import java.awt.event.KeyEvent
import javax.swing.JFrame

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.apps.prt.diagnostics.shaders.ErrorShader
import faces.apps.prt.experiments.pca.experimentutils.{ExperimentUtils, TransferDataSetSamplings}
import faces.apps.prt.experiments.pca.models.{VerticesOverFaces, VerticesOverFacesIO}
import faces.apps.prt.tools._
import faces.apps.prt.ui.InteractiveApp
import faces.render.prt._
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.io.PersistentCaching
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH._
import faces.render.prt.render.shaders.LambertShader
import faces.render.prt.render.utils.{CubeProjectionRenderer, SkyboxRenderer}
import faces.render.prt.transfersimulation.Transfer
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.render.{TriangleRenderer, ZBuffer}
import scalismo.geometry.Vector3D

object Experiment6 extends JFrame with InteractiveApp {
  // Scalismo must be initialized before the model file is read below.
  scalismo.initialize(true)

  val rootPath = "data/"
  val momoPath = "/export/faces/model/model2015.1/model/model2015-1_l5_bfm_rms.h5"
  val cachePath = "/tmp/cache/"

  val momoL5 = MoMoIO.read(stringToFile(momoPath)).get

  val sampleCount = 40
  val shOrder = 5

  val skipping = 0
  val coefficientSampling = TransferDataSetSamplings.sampling_2p2_2p2_3p2_3p2_3p2_3p2

  /**
   * Built from the same sampling and skipping as coefficients, so index i names the same face in
   * both sequences.
   */
  val transferData = ExperimentUtils.getCachedTransferData(momoPath, cachePath, coefficientSampling, skipping, sampleCount, shOrder)
  val coefficients = ExperimentUtils.generateCoefficientGridMoMo(coefficientSampling, skipping)._1

  /**
   * Returns the shape of grid face i, its transfer from the PCA model cut to d dimensions, and its
   * simulated transfer.
   */
  def get(i: Int, d: Int) =
    (momoL5.instance(coefficients(i)).shape,
      approximateTransfer(coefficients(i), d),
      transferData(i))

  /**
   * Here i selects a cached random face instead of a grid face, and its coefficients come from the
   * cache alongside its simulated transfer.
   */
  def getRandom(i: Int, d: Int) = {
    val (faceCoefficients, transfer) = ExperimentUtils.getCachedRandomTransferData(momoPath, cachePath, sampleCount, shOrder, i)
    (momoL5.instance(faceCoefficients).shape,
      approximateTransfer(faceCoefficients, d),
      transfer)
  }

  val pcaDimensions = 5
  /**
   * The path includes the model file, SH order, sample count, sampling, skipping and PCA dimension
   * count, so changing any of them reads or writes a different cached model.
   */
  val modelPath = s"$cachePath/models/${stringToFile(momoPath).getName}/order$shOrder-samples${sampleCount}/$coefficientSampling/skip$skipping/model-d$pcaDimensions.prtmodel"
  /**
   * Declared lazy, so the costly PCA construction runs only when the cache loader first reads it.
   */
  lazy val modelGenerator = VerticesOverFaces(momoL5.mean.shape.triangulation, transferData, coefficients, pcaDimensions)

  val vertexPCA = PersistentCaching.loadOrGenerateAndStore(modelPath)(modelGenerator)(VerticesOverFacesIO)

  /**
   * render passes d from 0 to pcaDimensions, picked with the left and right arrow keys.
   */
  def approximateTransfer(faceCoefficients: scalismo.faces.momo.MoMoCoefficients, d: Int) =
    vertexPCA.reduceTransferDimensions(d).instance(faceCoefficients)

  def getBRDF = {
    // A clamped cosine lobe is projected onto zonal harmonics from 1600 samples, turned into a
    // convolution and normalized.
    val shSamples = SH.SHProjectionSamples(1600, shOrder)
    SH.projectZH(t => math.pow(math.max(math.cos(t), 0.0), 1.0), shSamples).asConvolution().normalized
  }
  val brdfRGB = getColoredBSDF(momoL5.mean.color, getBRDF)

  def getLightEnvironment = {
    val environmentTexture = PixelImageIO.read[RGB](stringToFile(s"${rootPath}env01.jpg"))(BufferedImageConverter.ConverterRGB).get
    val environment = CylindricalEnvironmentMap(environmentTexture)

    val shSamples = SH.SHProjectionSamples(1600, shOrder)
    val (r, g, b) = projectRGB(environment, shSamples)

    val brightLightDirection = Vector3D(0, 0, 1)
    val brightLight = project((v: Vector3D) => math.pow(math.max(v.dot(brightLightDirection), 0.0), 5.0), shSamples).normalized.windowed(SH.sincWindow)
    (r + brightLight, g + brightLight, b + brightLight)
  }
  /**
   * A single light toward +z, projected to shOrder and scaled by 3.
   */
  val lightRGB = project(Vector3D(0, 0, 10), shOrder) * 3.0

  /**
   * Starts on grid face 0 with d = 0; render replaces these three fields when the selection
   * changes.
   */
  var (mesh, transferActual, transferExpected) = get(0, 0)

  override def render(w: Int, h: Int): PixelImage[RGBA] = {

    val renderParameters = defaultParams
    // Dividing the drag by 100 scales it into rotation angles.
    val lightRotation = SH.SHRotation(dragged2.y / 100.0, dragged2.x / 100, 0.0)
    // The inverse pose brings the world light into the mesh's object frame, where the transfer is
    // expressed.
    val world2Object = SH.SHRotation(renderParameters.pose.transform.inverted)
    val lightWorldRGB = lightRotation * lightRGB
    val lightObjRGB = world2Object * lightWorldRGB

    // Data is refetched only on a key-down frame, not on every frame.
    if (Input.getKeyDown(KeyEvent.VK_DOWN) ||
      Input.getKeyDown(KeyEvent.VK_UP) ||
      Input.getKeyDown(KeyEvent.VK_LEFT) ||
      Input.getKeyDown(KeyEvent.VK_RIGHT) ||
      Input.getKeyDown(KeyEvent.VK_R)) {
      // Wraps at transferData.length; with R toggled, the same counter indexes the random faces.
      val i = Input.counter(KeyEvent.VK_UP, KeyEvent.VK_DOWN, transferData.length)
      // The dimension counter wraps after the model's pcaDimensions.
      val d = Input.counter(KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, pcaDimensions + 1)
      setTitle(s"$i  $d")
      val (mesh_, transferActual_, transferExpected_) =
        if (Input.getToggled(KeyEvent.VK_R)) getRandom(i, d)
        else get(i, d)
      mesh = mesh_
      transferActual = transferActual_
      transferExpected = transferExpected_
    }

    val shader = getShader(transferActual, transferExpected, lightObjRGB)

    // Each frame starts from a transparent black z-buffer. The light-cube inset and the skybox are
    // drawn before the mesh.
    val buffer = ZBuffer(w, h, RGBA.BlackTransparent)
    CubeProjectionRenderer.inLowerRight(buffer).render(lightWorldRGB)
    SkyboxRenderer.render(buffer, lightWorldRGB, renderParameters)
    TriangleRenderer.renderMesh(mesh, renderParameters.pointShader, shader, buffer).toImage
  }

  def getShader(transferActual: Transfer, transferExpected: Transfer, lightObjRGB: GreyOrRGB[DenseVector[Double]]) = {
    // Holding space shows the simulated transfer in Lambert mode, for side-by-side comparison.
    val t = if (Input.getKey(KeyEvent.VK_SPACE)) transferExpected else transferActual

    // When S is toggled, the error shaders get 4.0 as their scale, otherwise -1.0.
    val scale = if (Input.getToggled(KeyEvent.VK_S)) 4.0 else -1.0
    // Lambert shading is used when no key of the group is toggled.
    Input.getToggleGroup(KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4).getOrElse(KeyEvent.VK_1) match {
      case KeyEvent.VK_1 =>
        LambertShader((t, t, t), lightObjRGB, brdfRGB, mesh.vertexNormals)
      case KeyEvent.VK_2 =>
        ErrorShader[DenseMatrix[Double]](
          transferActual,
          transferExpected,
          scale)((a, b) => TransferErrorMeasures.frobeniusScaled(a, b))
      case KeyEvent.VK_3 =>
        ErrorShader[DenseMatrix[Double]](
          transferActual,
          transferExpected,
          scale)((a, b) => TransferErrorMeasures.ambientErrorAverage(a, b))
      case KeyEvent.VK_4 =>
        ErrorShader[DenseMatrix[Double]](
          transferActual,
          transferExpected,
          scale)((a, b) => TransferErrorMeasures.ambientErrorMaximum(a, b))
    }
  }

}
