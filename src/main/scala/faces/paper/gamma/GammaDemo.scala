/*
 * Renders faces from two face models so that images from a linear-colour model, converted to sRGB,
 * can be set beside images from a gamma model, then runs one face fit with gamma correction turned
 * on. The model comparison writes per-component coefficient sweeps and random samples as PNG files
 * under one temporary folder. The fit reads a target image and its landmark file and writes its
 * results to a second temporary folder.
 */
package faces.paper.gamma

import java.io.File

import breeze.linalg.DenseVector
import faces.paper.fit.PRTFit
import faces.paper.utils.RGBsRGBConversion
import scalismo.faces.color.RGBA
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.mesh.ColorNormalMesh3D
import scalismo.faces.momo.MoMoCoefficients
import scalismo.faces.parameters._
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.geometry.Vector3D
import scalismo.utils.Random

/**
 * Generate gamma corrected images (linear color space) and compare the sRGB with images generated with linear albedo model
 *
 */
object GammaDemo {

  def main(args: Array[String]) {
    // The model comparison runs first, and the fit starts only after all of its images are
    // written.
    modelSamples()
    fitGammaModel()

  }
  def modelSamples(): Unit = {
    // A fixed seed makes the random samples the same on every run.
    implicit val rnd = Random(1000)
    scalismo.initialize()
    val modelnonLinearFn = new File("/export/faces/model/model2017.1/model/basel_l7_bfm_pca.h5")
    // Calling get throws and stops the demo if the model file cannot be read.
    val modelnonLinear = MoMoIO.read(modelnonLinearFn).get

    val modelLinearFn = new File("/home/faceuser/work/gamma-correct-shadow-correct/model/basel_l7_face12_pca_shadow_corrected.h5")
    val modelLinear = MoMoIO.read(modelLinearFn).get

    val param = RenderParameter.defaultSquare
    val baseDir = new File("/tmp/gammaCorrectComparison/")
    // mkdir creates only the last folder and returns false without throwing if it cannot.
    baseDir.mkdir()

    (0 until 10).par.map ( i => comparePC(i) )

    compareSamples

    def compareSamples(): Unit = {
      val linearModelDir = new File(baseDir, s"/linearModelShadowCorrected/")
      val nonLinearModelDir = new File(baseDir, s"/gammaModel/")
      linearModelDir.mkdir()
      nonLinearModelDir.mkdir()

      // Writes 100 random samples from each model, and the two samples at each index are
      // independent of each other.
      val samplesGamma = for ( i <- (0 until 100)) yield {
        val sample = modelLinear.sample()

        val rendering = ParametricRenderer.renderParameterMesh(param, ColorNormalMesh3D(sample))
        // Linear-model pixels are converted to sRGB and keep their alpha, while gamma-model
        // renderings are written unchanged.
        PixelImageIO.write(rendering.map(px => RGBA(RGBsRGBConversion.toSRGB(px.toRGB),px.a)), new File(linearModelDir, s"${i}.png")).get

        val sampleNonLinear = modelnonLinear.sample()

        val renderingNonLinear = ParametricRenderer.renderParameterMesh(param, ColorNormalMesh3D(sampleNonLinear))
        PixelImageIO.write(renderingNonLinear, new File(nonLinearModelDir, s"${i}.png")).get
      }
    }

    def comparePC(pc: Int): Unit = {
      val linearModelPCDir = new File(baseDir, s"/linearModel_pc_$pc/")
      val nonLinearModelPCDir = new File(baseDir, s"/gammaModel_pc_$pc/")
      linearModelPCDir.mkdir()
      nonLinearModelPCDir.mkdir()
      // Steps the coefficient from -2.0 towards 2.0 in steps of 0.1, giving about 40 images whose
      // file names are the step index.
      for ((i,idx) <- (-2.0 until 2.0 by 0.1).zipWithIndex) {
        val shape = IndexedSeq.fill(100)(0.0)
        val color = DenseVector(Array.fill(100)(0.0))
        // Only component pc is non-zero, so pc must be below the 100 colour coefficients built
        // above.
        color(pc) = i

        val coeff = MoMoCoefficients(shape, color.toArray.toIndexedSeq)
        // sample with coefficient range
        val sample = modelLinear.instance(coeff)

        val rendering = ParametricRenderer.renderParameterMesh(param, ColorNormalMesh3D(sample))
        PixelImageIO.write(rendering.map(px => RGBA(RGBsRGBConversion.toSRGB(px.toRGB),px.a)),
          new File(linearModelPCDir, s"${idx}.png")).get

        // Uses the same coefficients as the linear model, so each pair of images differs only in
        // the model used.
        val sampleNonLinear = modelnonLinear.instance(coeff)

        val renderingNonLinear = ParametricRenderer.renderParameterMesh(param, ColorNormalMesh3D(sampleNonLinear))
        PixelImageIO.write(renderingNonLinear, new File(nonLinearModelPCDir, s"${idx}.png")).get
      }
    }

  }
  def fitGammaModel() = {
    implicit val prng = Random(1000)
    scalismo.initialize()
    val modelFn = new File("/home/faceuser/work/gamma-correct-shadow-correct/model/basel_l7_face12_pca_shadow_corrected.h5")
    val model = MoMoIO.read(modelFn).get

    // Despite its name, rnd is the model renderer and is passed as both the model and landmark
    // renderer.
    implicit val rnd = MoMoRenderer(model)

    val base = "/home/datauser/data/fit/ws_13"

    val outdir = new File("/tmp/gammaCorrectFitShadowCorrected")
    outdir.mkdirs()
    val withExpressions = false
    val withPoseInit = true
    val init = RenderParameter.defaultSquare

    // The initial light keeps the ambient white coefficients and appends eight zero vectors. The
    // fit runs 15000 iterations on 100 subsampled points, and the seeded prng is passed
    // explicitly.
    PRTFit.fitScriptWithOptions(targetFn = base + ".png", lmFn = base + "_face0.tlms",
      outputDir = outdir.getAbsolutePath, modelRenderer = rnd, landmarksRenderer = rnd, transferModelRenderer = None,
      iterations = 15000, subsample = 100,
      init = init.withEnvironmentMap(SphericalHarmonicsLight(SphericalHarmonicsLight.ambientWhite.coefficients ++ IndexedSeq(Vector3D(0.0,0.0,0.0),Vector3D(0.0,0.0,0.0),Vector3D(0.0,0.0,0.0),Vector3D(0.0,0.0,0.0),Vector3D(0.0,0.0,0.0),Vector3D(0.0,0.0,0.0),Vector3D(0.0,0.0,0.0),Vector3D(0.0,0.0,0.0)))),
      withSHLOptimizer = true, withExpressions = withExpressions,
      withPoseInitialization = withPoseInit, fixedLM = true, withFocalLength = true,
      gammaCorrect = true)(prng)
  }

}
