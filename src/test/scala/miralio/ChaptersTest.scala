/*
 * Runs each tutorial chapter end to end. Every test writes small generated inputs (environment
 * maps, a PLY scene, tiny model files) to the relative paths the chapter reads. It then forks the
 * chapter through Chapters.run in the temp folder and checks the rendered frame.png or the numbers
 * the forked run printed. JUnit creates a new instance per test method, so each test gets its own
 * temp folder and inputs do not carry over between chapters.
 */
package miralio

import java.io.File
import java.nio.file.Files

import faces.apps.prt.Programs
import faces.apps.prt.Programs.brightness
import faces.paper.TinyFaceModel
import faces.paper.model.LinearTransferModelIO
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.CoefficientSelector.RangeSelector
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import scalismo.faces.io.MoMoIO
import scalismo.faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.sampling.face.MoMoRenderer
import tutorial.prt.PRTFitterTest

// The five chapters, each run as its main does in a folder with its inputs at the coded paths (Chapters.run).
class ChaptersTest {
  private val dir = Files.createTempDirectory("chapter").toFile
  /**
   * Every input goes under dir, which Chapters.run also uses as the working folder of the forked
   * chapter.
   */
  private def at(path: String) = Programs.at(dir, path)

  @Test def c1RendersTheSceneLitFromTheSky(): Unit = {
    Programs.environmentJpg(at("data/env01.jpg"))
    val (points, faces) = Programs.sphere(60)
    // The square is lowered by 70 in z and its points come first, so the sphere's face indices are
    // shifted by 25 to skip past them.
    Programs.ply(at("data/test-scene.ply"), Programs.squarePoints.map { case (x, y, z) => (x, y, z - 70) } ++ points,
      Programs.squareQuads ++ faces.map(_.map(_ + 25)), Some((200, 150, 120)))
    Chapters.run("C1", dir)
    val frame = Chapters.frame(dir)
    // The corner pixel must be fully transparent.
    assertEquals(0.0, frame(0, 0).a, 0.0)
    // Pixel (240,160) lies above (240,200) in the image, and the upper one must be more than 1.5
    // times as bright.
    assertTrue(brightness(frame(240, 160)) > 1.5 * brightness(frame(240, 200))) // the sphere's top sees the sky
  }

  @Test def c2BuildsSavesAndValidatesTheModel(): Unit = {
    Programs.momoH5(at("data/supplied/model2017-1_bfm_nomouth_l5.h5"))
    Programs.environmentJpg(at("data/env01.jpg"))
    val out = Chapters.run("C2", dir)
    // Parses the three labelled lines Chapters.main prints for C2 into rows of numbers, indexed as
    // used below.
    val Seq(noShadows, meanTransfer, model) = Seq("no shadows:", "mean transfer:", "model:").map(Chapters.numbers(out, _))
    // The saved model must record RangeSelector(5, 0, 0) as its coefficient selector.
    assertEquals(RangeSelector(5, 0, 0), LinearTransferModelIO.readTransferModel(at("data/model/model.h5")).get.coefficientSelector)
    // radius 0 is the flat, unshadowed mean square; far from the mean the transfer model beats the unshadowed one
    assertTrue(noShadows(0) < 1e-3 && meanTransfer(0) < 1e-3 && model(8) < 0.5 * noShadows(8))
    // The centre of the frame must be opaque.
    assertEquals(1.0, Chapters.frame(dir)(240, 180).a, 0.0)
  }

  @Test def c3ShowsTheShadowsOfTheNoseOnly(): Unit = {
    TinyFaceModel.write(at("data/supplied/model2017-1_bfm_nomouth_l6.h5"))
    Chapters.run("C3", dir)
    val face = Chapters.frame(dir).values.map(brightness).filter(_ < 0.9).toIndexedSeq.sorted // the background is white
    // The brightest face pixel must exceed 0.04 while the median stays under 0.02, so most of the
    // face is dark and only a small part is bright.
    assertTrue(face.last > 0.04 && face(face.size / 2) < 0.02)
  }

  @Test def c4EstimatesTheLightBetterWithShadows(): Unit = {
    TinyFaceModel.write(at("data/supplied/model2017-1_bfm_nomouth_l6.h5"))
    Programs.environmentJpg(at("data/env03.jpg"))
    // Relative RMS errors of the estimated SH light against the true light, as computed in
    // Chapters.main, with shadows first.
    val Seq(withShadows, withoutShadows) = Chapters.numbers(Chapters.run("C4", dir), "errors:")
    // For example, withShadows = 0.05 passes only if withoutShadows exceeds 0.15.
    assertTrue(withShadows < 0.1 && withoutShadows > 3 * withShadows)
  }

  @Test def c5FitsIntoSeparateFoldersAndReports(): Unit = {
    val model = TinyFaceModel.write(at("data/supplied/model2017-1_bfm_nomouth_l5.h5"))
    // The same model file is also placed under the name of the model without self-shadowing.
    Files.copy(model.toPath, at("data/supplied/model2017-1_no_self_shadowing_bfm_nomouth_l5.h5").toPath)
    val momo = MoMoIO.read(model).get
    // Uses the transfer model built in PRTFitterTest; .get makes a failed save fail the test.
    LinearTransferModelIO.saveTransferModel(PRTFitterTest.transferModel,
      at("data/supplied/transferModel_model2017-1_no_self_shadowing_bfm_nomouth_l5.h5")).get
    val init = RenderParameter.defaultSquare.fitToImageSize(160, 160)
    // The target is rendered at 160×160 from nonzero shape and colour coefficients under frontal
    // light, and written with its landmarks.
    PRTFitterTest.writeTarget(MoMoRenderer(momo), init.withEnvironmentMap(SphericalHarmonicsLight.frontal)
      .withMoMo(init.momo.copy(shape = IndexedSeq(1.0, -0.5), color = IndexedSeq(-1.0, 1.0))), at("data/fitting/federer.png"), at("data/fitting/federer.tlms"))

    // Takes the five lines after the header "metric / P value" in the forked program's output.
    val report = Chapters.run("C5", dir).linesIterator.dropWhile(_ != "metric / P value").drop(1).take(5).toSeq
    assertEquals(5, report.size)
    // The last token on each line is read as a p value and must lie in [0, 1].
    assertTrue(report.map(_.split(" ").last.toDouble).forall(p => p >= 0 && p <= 1))
    // Both fitting kinds must have written a best fit into each of the folders 0 to 3.
    for (kind <- Seq("prt", "std"); i <- 0 until 4) assertTrue(new File(dir, s"tmp/fitting/$kind/$i/fit-best.rps").exists)
  }
}
