/*
 * Renders a morphable face model instance interactively under spherical-harmonics environment
 * lighting, shaded through precomputed radiance transfer. Startup loads the model, a tabulated
 * Lambert BRDF and an environment map, projects the map's colour channels to SH and computes exact
 * transfer for the instance with all coefficients zero. Each frame, render rotates the light by
 * the mouse drag, scales the BRDF per vertex by albedo and shades with either the exact transfer
 * or transferDataMean. Enter samples a new random face, R recomputes the exact transfer for the
 * current coefficients and tangents, and holding space selects the exact transfer.
 */
package faces.apps.prt.experiments.momo

import java.awt.event.KeyEvent
import java.io.File

import breeze.linalg.DenseVector
import breeze.stats.distributions.Gaussian
import faces.apps.prt.experiments.momo.transfermodelling.ExactTransferDataProvider
import faces.apps.prt.experiments.{TestFiles, TestLambertBRDF}
import faces.apps.prt.ui.InteractiveApp
import faces.apps.prt.utils.ViewDirections
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH.{SHProjectionSamples, SHRotation, denseVectorToSHVector}
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import faces.render.prt.render.shaders.{Gouraud, UniversalSurfaceSpaceShader}
import faces.render.prt.render.utils.CubeProjectionRenderer
import faces.render.prt.transfersimulation.{ObjectToSurfaceSpaceTransfer, Transfer}
import faces.render.prt.utils.TangentSpace
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.{MoMoBasic, MoMoCoefficients}
import scalismo.faces.render.{TriangleRenderer, ZBuffer}
import scalismo.geometry._

import javax.swing.JFrame

/**
 * Shared state lives in vars: key handlers replace mesh, tangents, coefficients and exact
 * transfer, and render reads them on each frame.
 */
object MomoPRTDataTestTMp extends JFrame with InteractiveApp {
  scalismo.initialize()

  // load required data: environment map, momo model, brdf and transfer simulator
  val rootFolder = "C:/Users/jdoe/Data/"
  val momo: MoMoBasic = MoMoIO.read(new File(rootFolder + TestFiles.momoBFML7)).get.neutralModel
  val bsdf: SHBrdf with SHBrdf.CosineTerm = TabulatedSHBrdf.withCosineTerm(TestLambertBRDF, 40, 5)
  var transferGroundTruth = false

  /**
   * Only four coefficients at start, all zero; Enter replaces both vectors with full-rank random
   * draws.
   */
  var shapeCoefficients = DenseVector.zeros[Double](4)
  var colorCoefficients = DenseVector.zeros[Double](4)

  val environment = new CylindricalEnvironmentMap(PixelImageIO.read[RGB](new File(rootFolder + "env01.jpg"))(BufferedImageConverter.ConverterRGB).get)
  val lightSamples = SHProjectionSamples(900, 5)
  /**
   * Adds a constant upward light of three times the SH projection of +Z to every channel on top of
   * the environment.
   */
  val bright = 3.0*SH.project(Vector3D.unitZ, 5)
  val lightR = bright + SH.project(environment.map(_.r), lightSamples)
  val lightG = bright + SH.project(environment.map(_.g), lightSamples)
  val lightB = bright + SH.project(environment.map(_.b), lightSamples)

  var mesh = momo.instance(MoMoCoefficients(shapeCoefficients.toArray.toIndexedSeq, colorCoefficients.toArray.toIndexedSeq))
  var tangents = TangentSpace.arbitrary(mesh.shape)
  var transferProvider = new ExactTransferDataProvider(momo, bsdf, bounces = 1, sampleCountSqrt = 30)
  var transferDataExact = ObjectToSurfaceSpaceTransfer.forTangentSpace(Transfer.fromPointProperty(
    transferProvider(MoMoCoefficients(shapeCoefficients.toArray.toIndexedSeq, colorCoefficients.toArray.toIndexedSeq))), tangents)
  /**
   * Holds the transfer computed at startup; R assigns a new object to transferDataExact, so this
   * value does not follow it.
   */
  val transferDataMean = transferDataExact // TODO diesmal mean noch nicht

  //UI
  override def render(w: Int, h: Int): PixelImage[RGBA] = {

    val VertexColorMesh3D(shape, color) = mesh
    val rot = dragged2/100.0 // drag changes environment rotation
    val param = defaultParams //after dragged2!

    // rotated light - apply global rotation
    val shRotation = SHRotation(Vector.parametricToConcrete2D(rot).y, Vector.parametricToConcrete2D(rot).x, 0f)
    // Sinc windowing damps the higher SH bands after rotation to limit ringing.
    val lR = (shRotation * lightR).windowed(SH.sincWindow)
    val lG = (shRotation * lightG).windowed(SH.sincWindow)
    val lB = (shRotation * lightB).windowed(SH.sincWindow)

    // surface properties with BRDF
    val bsdfR = color.map{c => bsdf.map(_*c.r)}
    val bsdfG = color.map{c => bsdf.map(_*c.g)}
    val bsdfB = color.map{c => bsdf.map(_*c.b)}

    // True only while space is held down (set in keyPressed, cleared in keyReleased).
    val transfer = if (transferGroundTruth) transferDataExact else transferDataMean

    // render
    val pixelShader = Gouraud.GouraudExtension(
      UniversalSurfaceSpaceShader(transfer,(lR,lG,lB),(bsdfR,bsdfG,bsdfB),
        ViewDirections.objectSpaceView(shape, param.modelViewTransform), tangents)).asGouraud(shape.triangulation)

    // Background pixels stay transparent white; the z-buffer keeps the nearest fragment per pixel.
    val buffer = TriangleRenderer.renderMesh(shape, param.pointShader, pixelShader, ZBuffer(w, h, RGBA.WhiteTransparent))
    // The light probe is drawn into the same buffer, so it must happen before the buffer is turned
    // into an image.
    val cube = CubeProjectionRenderer.inLowerRight(buffer)

    cube.render((lR,lG,lB))

    buffer.toImage
  }

  def getCombinedTranfer: ObjectToSurfaceSpaceTransfer = {
    val transferGlobal = if (transferGroundTruth) transferDataExact else transferDataMean
    ObjectToSurfaceSpaceTransfer.forTangentSpace(transferGlobal, tangents)
  }

  override def keyPressed(e: KeyEvent) = e.getKeyCode match {
    case KeyEvent.VK_ENTER  => {
      // Only the mesh and its tangent frames change here; press R to recompute the exact transfer
      // for these coefficients.
      shapeCoefficients = DenseVector.rand(momo.shape.rank, Gaussian(0, 1))
      colorCoefficients = DenseVector.rand(momo.color.rank, Gaussian(0, 1))
      val coeff = MoMoCoefficients(shapeCoefficients.toArray.toIndexedSeq, colorCoefficients.toArray.toIndexedSeq)
      mesh = momo.instance(coeff)
      tangents = TangentSpace.arbitrary(mesh.shape)}
    // Held-key toggle; the matching release in keyReleased switches back.
    case KeyEvent.VK_SPACE => transferGroundTruth = true
    case KeyEvent.VK_R => {
      val coeff = MoMoCoefficients(shapeCoefficients.toArray.toIndexedSeq, colorCoefficients.toArray.toIndexedSeq)
      // Uses whatever tangents are current, so after Enter this brings the exact transfer back in
      // line with the new mesh.
      transferDataExact = ObjectToSurfaceSpaceTransfer.forTangentSpace(Transfer.fromPointProperty(transferProvider(coeff)), tangents)}
    case _ =>
  }

  override def keyReleased(e: KeyEvent): Unit = e.getKeyCode match {
    case KeyEvent.VK_SPACE => transferGroundTruth = false
    case _ =>
  }

}
