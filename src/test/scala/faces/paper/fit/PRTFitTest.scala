/*
 * Runs the full PRTFit pipeline on a synthetic target. A known face is rendered in linear colour,
 * stored as an sRGB PNG together with its projected landmarks, and fitted from the default start
 * for 300 iterations. The best fit must at least halve the relative image error of the start, and
 * the fitter must leave its intermediate images and its best parameter file in the folder.
 */
package faces.paper.fit

import java.io.File
import java.nio.file.Files

import faces.paper.TinyFaceModel
import faces.paper.utils.{RGBsRGBConversion, relativeImageError}
import org.junit.Assert.assertTrue
import org.junit.Test
import scalismo.faces.io.{PixelImageIO, TLMSLandmarksIO}
import scalismo.faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.utils.Random

class PRTFitTest {

  @Test def shortChainImprovesTheFit(): Unit = {
    implicit val rnd: Random = Random(7)
    val dir = Files.createTempDirectory("prtfit").toFile
    val renderer = MoMoRenderer(TinyFaceModel.momo).cached(5)
    val init = RenderParameter.defaultSquare.fitToImageSize(128, 128)
    val truth = init.withEnvironmentMap(SphericalHarmonicsLight.frontal)
      .withMoMo(init.momo.copy(shape = IndexedSeq(1.0, -0.5), color = IndexedSeq(-1.5, 1.0), expression = IndexedSeq(0.5)))
    // The target is kept in linear colour for the error measure. The file on disk is converted to
    // sRGB, and the fit reads it with gammaCorrect = true.
    val target = renderer.renderImage(truth) // linear
    PixelImageIO.write(RGBsRGBConversion.toSRGB(target), new File(dir, "target.png")).get
    // The flatMap keeps only the landmarks that renderLandmark returns.
    TLMSLandmarksIO.write2D(TinyFaceModel.landmarks.flatMap(l => renderer.renderLandmark(l._1, truth)).toIndexedSeq, new File(dir, "target.tlms")).get

    // The fit uses 2 shape, 2 colour and 1 expression components, which is the size of the tiny
    // model's bases.
    val best = PRTFit.fitScriptWithOptions(new File(dir, "target.png").getPath, new File(dir, "target.tlms").getPath, dir.getPath,
      renderer, renderer, None, iterations = 300, subsample = 100, init = init, withSHLOptimizer = true,
      withPoseInitialization = false, fixedLM = false, gammaCorrect = true, nShpPC = 2, nTexPC = 2, nExpPC = 1).get

    def error(p: RenderParameter) = relativeImageError(renderer.renderImage(p), target)
    assertTrue(error(best) < 0.5 * error(init))
    assertTrue(new File(dir, "mc-00000002.png").exists && new File(dir, "fit-best.rps").exists)
  }
}
