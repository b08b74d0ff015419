/*
 * Fits a rendered target with PRTFitter and compares image errors. A 256×256 target is rendered
 * from known pose, shape, colour and expression with a Lambert PRT renderer built from the
 * companion's parameter and transfer models. The target is written with its landmarks and reloaded
 * at half size. PRTFitter then runs 300 steps from the default parameters. ChaptersTest also uses
 * the companion's transfer model and writeTarget to prepare the inputs for chapter five.
 */
package tutorial.prt

import java.io.File
import java.nio.file.Files

import breeze.linalg.DenseVector
import faces.paper.TinyFaceModel
import faces.paper.utils.relativeImageError
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.parametricrendering.techniques.parameters.LambertParameters
import faces.render.prt.transfermodelling.RenderingModel
import faces.render.prt.transfermodelling.parametermodels.LambertParameterModel
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.CoefficientSelector.RangeSelector
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.LinearTransferModel
import org.junit.Assert.assertTrue
import org.junit.Test
import scalismo.faces.io.{PixelImageIO, TLMSLandmarksIO}
import scalismo.faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.sampling.loggers.ChainStateLogger
import scalismo.utils.Random

// PRTFitter.main: a halved target with its landmarks, fitted by the PRT renderer of a linear transfer model.
class PRTFitterTest {

  @Test def halvedTargetIsFittedAndLogged(): Unit = {
    // A fixed seed makes the fit and the error comparison repeatable.
    implicit val rnd: Random = Random(5)
    val dir = Files.createTempDirectory("prtfitter").toFile
    val momo = TinyFaceModel.momo
    // The same renderer draws the target and scores the fit, so an exact fit would have zero
    // error.
    val renderer = RenderingModel(LambertTechnique).withParameterModel(PRTFitterTest.parameterModel)
      .withTransferModel(PRTFitterTest.transferModel).getParametricMoMoRenderer(momo).cached(5)
    val init = RenderParameter.defaultSquare
    val truth = init.fitToImageSize(256, 256).withEnvironmentMap(SphericalHarmonicsLight.frontal).withPose(init.pose.copy(yaw = 0.15))
      .withMoMo(init.momo.copy(shape = IndexedSeq(1.0, -0.5), color = IndexedSeq(-1.5, 1.0), expression = IndexedSeq(0.5)))
    val (png, tlms) = PRTFitterTest.writeTarget(renderer, truth, new File(dir, "target.png"), new File(dir, "target.tlms"))

    // Scale 0.5 turns the 256×256 rendering into a 128×128 target, matching the 128×128 initial
    // parameters used for the baseline error.
    val target = FitTargetData(FitTargetFiles(png, tlms), 0.5)
    // The logger discards every state, and the last argument is the output folder prefix, hence
    // its trailing slash.
    val best = PRTFitter(renderer, 300, true).fit(target.target, target.landmarks, init, new ChainStateLogger[RenderParameter] {
      override def logState(sample: RenderParameter): Unit = {}
    }, dir.getPath + "/tmp/")
    def error(p: RenderParameter) = relativeImageError(renderer.renderImage(p), target.target)
    // The fit must at least halve the relative error of the unfitted default parameters.
    assertTrue(error(best) < 0.5 * error(init.fitToImageSize(128, 128)))
    assertTrue(Seq("fit-best.rps", "fitter-lminit.png", "fit-best.png", "mc-00000002.png").forall(f => new File(dir, "tmp/" + f).exists))
  }
}

object PRTFitterTest {
  /**
   * Uses 100 occlusion rays, 0 light bounces and 3 SH bands, which keeps the transfer simulation
   * small.
   */
  val parameterModel = new LambertParameterModel(LambertTechnique)
    .withParameterModifier(_.withOcclusionRaycastSamples(100).asInstanceOf[LambertParameters].withLightBounces(0).withShBands(3))

  /** A transfer model of the tiny face, linear in the nose height, from three samples; built once. */
  lazy val transferModel: LinearTransferModel = LinearTransferModel.buildModel(LambertTechnique, parameterModel, TinyFaceModel.momo,
    Seq(-2.0, 0.0, 2.0).map(s => TinyFaceModel.momo.zeroCoefficients.copy(shape = DenseVector(s, 0.0))), RangeSelector(1, 0, 0))

  /** The rendering of `truth` as `png` with its landmarks as `tlms`. */
  def writeTarget(renderer: MoMoRenderer, truth: RenderParameter, png: File, tlms: File): (File, File) = {
    // Both writes end in .get, so any I/O failure throws to the caller.
    PixelImageIO.write(renderer.renderImage(truth), png).get
    // flatMap drops every landmark for which renderLandmark gives None, so the TLMS file can list
    // fewer landmarks than the model has.
    TLMSLandmarksIO.write2D(TinyFaceModel.landmarks.flatMap(l => renderer.renderLandmark(l._1, truth)).toIndexedSeq, tlms).get
    (png, tlms)
  }
}
