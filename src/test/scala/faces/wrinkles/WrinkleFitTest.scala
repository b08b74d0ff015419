/*
 * Fits wrinkle depth by sampling. A synthetic wrinkle map yields wrinkles on the tiny face model,
 * and a target image is rendered with every wrinkle point at depth 3. Metropolis-Hastings then
 * runs 100 steps from depth 0 with a mixture of two Gaussian wrinkle-size proposals. The evaluator
 * scores each rendering against the target. Two loggers watch the chain: one keeps the best
 * sample, the other writes images into a temp folder. The test passes when the best sample's mean
 * depth exceeds half the target depth and the image of the last step exists.
 */
package faces.wrinkles

import java.io.File
import java.nio.file.Files

import faces.paper.TinyFaceModel
import faces.paper.fit.ClampedPixelEvaluator
import faces.paper.gamma.GammaWrinkledImageLogger
import org.junit.Assert._
import org.junit.Test
import scalismo.faces.image.PixelImage
import scalismo.faces.mesh.ColorNormalMesh3D
import scalismo.faces.parameters.{ParametricRenderer, RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.sampling.face.evaluators.PixelEvaluators.IsotropicGaussianPixelEvaluator
import scalismo.faces.sampling.face.evaluators.{HistogramRGB, IndependentPixelEvaluator}
import scalismo.sampling.algorithms.MetropolisHastings
import scalismo.sampling.loggers.BestSampleLogger
import scalismo.sampling.loggers.ChainStateLogger.implicits._
import scalismo.sampling.loggers.ChainStateLoggerContainer.implicits._
import scalismo.sampling.proposals.MixtureProposal
import scalismo.sampling.proposals.MixtureProposal.implicits._
import scalismo.utils.Random

// faces.wrinkles.WrinkleFit: wrinkles read from a wrinkle map, then Metropolis-Hastings on their width and depth
// (WrinkleFit's proposals, evaluator and loggers, a plain renderer) moves the depth towards the target's.
class WrinkleFitTest {
  @Test def chainMovesTheDepthTowardsTheTarget(): Unit = {
    // A fixed seed keeps the chain, and thus the assertions, reproducible.
    implicit val rnd: Random = Random(1024)
    val dir = Files.createTempDirectory("wrinklefit").toFile
    val model = TinyFaceModel.momo
    val rps = RenderParameter.defaultSquare.fitToImageSize(128, 128).withEnvironmentMap(SphericalHarmonicsLight.frontal)
    // Renders the given shape and colour with plain vertex normals; it is handed to the wrinkle
    // renderer as its mesh rendering step.
    val plain = (p: RenderParameter, shape: scalismo.mesh.TriangleMesh3D, color: scalismo.mesh.MeshSurfaceProperty[scalismo.faces.color.RGBA]) =>
      ParametricRenderer.renderParameterMesh(p, ColorNormalMesh3D(shape, color, shape.vertexNormals))
    val renderer = new ParametricWrinkleMoMoRenderer(model, new LinearWrinkleProfile, plain, model.referenceMesh)
    // A single horizontal line of value 0.5 on row 70, x from 45 to 83, so 39 pixels long.
    val wrinkleMap = PixelImage(128, 128, (x: Int, y: Int) => if (y == 70 && x > 44 && x < 84) 0.5 else 0.0)
    // Width 2 and depth 0 are the extraction defaults; the depth is overwritten afterwards by
    // withDepth.
    val wrinkles = Wrinkle.extractFromImage(wrinkleMap, rps.pointShader, rps.imageSize, model.instance(rps.momo.coefficients).shape,
      model.referenceMesh.position.map(Correspondence(_)), defaultWidth = 2.0, defaultDepth = 0.0)
    // Keeps the wrinkles and their widths, replacing every position's depth with d.
    def withDepth(d: Double) = WrinkleParameter(wrinkles.map(w => Wrinkle(w.positions.map(_.copy(depth = d)))), rps)
    // Averaged over all positions, not per wrinkle, so wrinkles with more positions weigh more.
    def meanDepth(p: WrinkleParameter) = p.wrinkles.flatMap(_.positions.map(_.depth)).sum / p.wrinkles.map(_.positions.size).sum
    val target = renderer.renderImage(withDepth(3.0))

    // Pixel likelihood is an isotropic Gaussian with sigma 0.043 behind a clamping evaluator, and
    // background pixels are scored by an RGB histogram of the target.
    val imgEval = IndependentPixelEvaluator(new ClampedPixelEvaluator(IsotropicGaussianPixelEvaluator(0.043f)), HistogramRGB.fromImageRGBA(target, 25))
    val allEval = new ImageWrinkleRendererEvaluator(renderer, imgEval.toDistributionEvaluator(target))
    val bestLogger = BestSampleLogger(allEval)
    val logger = new GammaWrinkledImageLogger(renderer, dir, "mc-").withBackground(target)
    val proposal = MixtureProposal(GaussianWrinkleSizeProposal(0.05, 0.05) + GaussianIndividualWrinkleSizeProposal(0.2))
    // The chain iterator is lazy; toIndexedSeq forces all 100 steps so both loggers see every
    // state.
    MetropolisHastings(proposal, allEval).iterator(withDepth(0.0)).loggedWith(logger :+ bestLogger).take(100).toIndexedSeq

    // 1.5 is half of the target depth 3, reached from a start at depth 0.
    assertTrue(meanDepth(bestLogger.currentBestSample().get) > 1.5)
    // Logged images are numbered from 0 with eight digits, so the 100th step writes
    // mc-00000099.png.
    assertTrue(new File(dir, "mc-00000099.png").exists)
  }
}
