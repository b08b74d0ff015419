/*
 * Estimates spherical-harmonics light coefficients from surface points by least squares. Each
 * point's radiance is modelled as its albedo times the Lambert-convolved basis at its normal,
 * passed through that point's transfer matrix. buildCol forms one point's coefficients,
 * buildMatrix stacks them per channel, and solveEquationSystem solves red, green and blue
 * separately before joining them. main runs a self-occlusion-aware optimizer and the plain
 * optimizer on the same surface samples and writes a rendering for each result.
 */
package faces.paper.fit.deluminate

import java.io.File

import breeze.linalg.{DenseMatrix, DenseVector}
import faces.paper.model.{DefaultRenderingModel, LinearTransferModelIO}
import faces.render.prt.parametricrendering.ParametricPrtMoMoRenderer
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.LinearTransferModel
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.deluminate.SphericalHarmonicsOptimizer
import scalismo.faces.image.BufferedImageConverter
import scalismo.faces.io.{MoMoIO, PixelImageIO, RenderParameterIO}
import scalismo.faces.numerics.SphericalHarmonics
import scalismo.faces.parameters.SphericalHarmonicsLight
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.geometry.{Vector, _3D}
import scalismo.utils.Random

object SelfOcclusionSphericalHarmonicsSolver {

  /**
   * Every transfer matrix must be square and the same size as the others, because buildMatrix
   * sizes its rows from the row count but fills them from the column count.
   */
  case class IlluminatedPoint(transferMatrix: DenseMatrix[Double], normal: Vector[_3D], radiance: RGB, albedo: RGB)

  /**
   * Entry i of y is basis function i at the normal times the Lambert weight for i's band.
   * Multiplying by the transfer matrix gives the radiance each light coefficient adds at this
   * point.
   */
  private def buildCol(transferMatrix: DenseMatrix[Double], normal: Vector[_3D]): DenseVector[Double] = {
    val n = transferMatrix.rows
    val y = DenseVector.zeros[Double](n)
    for (i <- 0 until n) {
      y(i) = SphericalHarmonics.shBasisFunctionDirect(i, normal) * SphericalHarmonicsLight.lambertKernel(i)
    }
    (y.t * transferMatrix).t
  }

  /**
   * Each point becomes one row, scaled by that channel's albedo. The width comes from the first
   * element, so empty input throws.
   */
  private def buildMatrix(transferAndNormalsAndAlbedo: IndexedSeq[(DenseMatrix[Double], Vector[_3D], Double)]): DenseMatrix[Double] = {
    val matrix = DenseMatrix.zeros[Double](transferAndNormalsAndAlbedo.length, transferAndNormalsAndAlbedo(0)._1.rows)
    var i = 0
    for ((tM, normal, albedo) <- transferAndNormalsAndAlbedo) {
      matrix(i, ::) := (buildCol(tM, normal) * albedo).t
      i += 1
    }
    matrix
  }

  def main (args: Array[String]) {
    // The fixed seed makes the surface sampling below repeatable between runs.
    implicit val r = Random(1000)
    scalismo.initialize()

    val level = "l5"
    val modelType = "bfm"
    val model = MoMoIO.read(new File(s"/export/faces/model/model2015.1/model/model2015-1_${level}_${modelType}_rms.h5")).get
    val pathImages = s"/home/user01/work/Code/faces-scala-prt/fit/targets/realistic/scan_${modelType}_${level}"
    val fits = IndexedSeq(new File(s"/tmp/transferModelFit/scan_${level}_${modelType}/"), new File(s"/tmp/transferModelFit/scan_${level}_${modelType}_noShadows/"))

    val transferModelFn = new File("fit/models/transfer_l5_bfm_nTraining_216_shOrder_3.h5")
    val loadedTM : LinearTransferModel = LinearTransferModelIO.readTransferModel(transferModelFn).get
    val rnd = DefaultRenderingModel.withLinearTransferModel(model, loadedTM)

    val target = new File(fits(0), "target.png")
    val targetImage = PixelImageIO.read[RGBA](target, BufferedImageConverter.ConverterRGBA).get
    val init = RenderParameterIO.read(new File(fits(0), "fitter-lminit.rps")).get

    val shadowOpt = new SelfOcclusionSphericalHarmonicsOptimizer(rnd, targetImage)
    val opt = new SphericalHarmonicsOptimizer(MoMoRenderer(model), targetImage)

    // Both optimizers get the same points, so their results can be compared directly.
    val points = scalismo.faces.mesh.MeshSurfaceSampling.sampleUniformlyOnSurface(1000,model.referenceMesh)

    val resShadow = shadowOpt.optimize(init, points)
    val resNormal = opt.optimize(init, points)

    // All three renderings share the initial parameters and differ only in the environment map.
    val renderingInit = rnd.renderImage(init)
    val renderingEstimShadow = rnd.renderImage(init.withEnvironmentMap(resShadow))
    val renderingEstim = rnd.renderImage(init.withEnvironmentMap(resNormal))
    PixelImageIO.write(renderingInit, new File(fits(0), s"optTest_renderingInit.png"), BufferedImageConverter.ConverterRGBA).get
    PixelImageIO.write(renderingEstimShadow, new File(fits(0), s"opt_Test_renderingEstimShadow.png"), BufferedImageConverter.ConverterRGBA).get
    PixelImageIO.write(renderingEstim, new File(fits(0), s"opt_Test_renderingEstimNormal.png"), BufferedImageConverter.ConverterRGBA).get

  }

  def solveEquationSystem(data: IndexedSeq[IlluminatedPoint]): IndexedSeq[Vector[_3D]] = {

    // least-squares solve of the light coefficients for a single color channel
    def solveForChannel(ch: Int): DenseVector[Double] = {
      // Channel index 0, 1 and 2 selects red, green and blue for both albedo and radiance.
      val transferAndNormalsAndAlbedo = data.map(d => (d.transferMatrix, d.normal, RGB.RGBComponents.component(d.albedo, ch)))
      val A = buildMatrix(transferAndNormalsAndAlbedo)
      val b = DenseVector.tabulate(data.length)(idx => RGB.RGBComponents.component(data(idx).radiance, ch))
      // A has one row per point, so with more points than coefficients Breeze returns the
      // least-squares solution.
      A \ b
    }

    val lightFieldR = solveForChannel(0)
    val lightFieldG = solveForChannel(1)
    val lightFieldB = solveForChannel(2)

    (for (i <- 0 until lightFieldR.length) yield Vector(lightFieldR(i), lightFieldG(i), lightFieldB(i))).toIndexedSeq

  }
}
