/*
 * Compares fitted face-model parameters with ground-truth parameters in four ways. Shape is scored
 * as the RMS vertex distance, texture as the mean colour distance, spherical-harmonics light as
 * the RMS coefficient distance, and rendered images as the per-pixel RMS colour error.
 * RMSSurfaceEvalautor builds a per-vertex difference property and reduces it to one number.
 * evaluateFitToGT gathers the measures and renders the shape difference onto a mesh. main
 * evaluates the best fit and the initialisation of each fitting run, writes difference images into
 * the run's folder and prints the scores.
 */
package faces.paper.figures.old

import java.io.File

import scalismo.faces.color.RGBA
import scalismo.faces.image.BufferedImageConverter.ConverterDouble
import scalismo.faces.image.BufferedImageConverter.ConverterRGBA
import scalismo.faces.image.{ PixelImage, PixelImageNormalization }
import scalismo.faces.image.PixelImage.implicits._
import scalismo.faces.io.{ MoMoIO, PixelImageIO, RenderParameterIO }
import scalismo.faces.momo.MoMo
import scalismo.faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.parameters.ParametricRenderer.renderPropertyImage
import scalismo.geometry.{ Point, Vector, _3D }
import scalismo.mesh.{ SurfacePointProperty, TriangleMesh3D }
import scalismo.numerics.ValueInterpolator.vectorBlender_3D
import scalismo.sampling.evaluators.PairEvaluator

trait SurfaceEvaluator extends PairEvaluator[SurfacePointProperty[Point[_3D]]]

/**
 * logValue returns the plain RMS vertex distance between two surfaces, so a lower value means the
 * surfaces are closer.
 */
case class RMSSurfaceEvalautor() extends SurfaceEvaluator {
  override def logValue(first:  SurfacePointProperty[Point[_3D]],
                        second: SurfacePointProperty[Point[_3D]]): Double = {
    val difference = RMSSurfaceEvalautor.surfaceDifferenceProperty(first, second)
    RMSSurfaceEvalautor.surfaceRMS(difference)
  }
}

object RMSSurfaceEvalautor {

  def surfaceDifferenceProperty(surfA: SurfacePointProperty[Point[_3D]],
                                surfB: SurfacePointProperty[Point[_3D]]): SurfacePointProperty[Vector[_3D]] = {
    // Points are matched by id, so both properties need equal triangulations; otherwise require
    // throws an IllegalArgumentException.
    require(surfA.triangulation == surfB.triangulation,"triangulations must match.")
    val pointsA = surfA.pointData
    val pointsB = surfB.pointData
    val ids = surfA.triangulation.pointIds
    // Differences point from B to A: A at (1,2,3) and B at (1,0,3) give (0,2,0).
    val data = ids.map(id => pointsA(id.id) - pointsB(id.id))
    SurfacePointProperty(surfA.triangulation, data)
  }
  /**
   * Sums the squared norms over every point id, divides by the point count and takes the root.
   * Lengths 3 and 4 give sqrt((9+16)/2) ≈ 3.54, and an empty triangulation gives NaN.
   */
  def surfaceRMS(differenceProperty: SurfacePointProperty[Vector[_3D]]): Double = {
    val ids = differenceProperty.triangulation.pointIds
    var sumSq = 0.0
    ids.foreach(id => {
      sumSq += differenceProperty.atPoint(id.id).norm2
    })
    math.sqrt(sumSq / ids.length)
  }
}

object EvaluationReconstruction3D {
  /**
   * Both meshes are instances of the same model, so their triangulations match; the returned
   * vectors are ground truth minus fit.
   */
  def evaluate3DReconstruction(fitParam: RenderParameter, groundTruth: RenderParameter, model: MoMo): (Double, SurfacePointProperty[Vector[_3D]]) = {
    val gtMesh = model.instance(groundTruth.momo.coefficients)
    val fitMesh = model.instance(fitParam.momo.coefficients)
    val differenceProperty = RMSSurfaceEvalautor.surfaceDifferenceProperty(gtMesh.shape.position, fitMesh.shape.position)
    (RMSSurfaceEvalautor.surfaceRMS(differenceProperty), differenceProperty)
  }

  /**
   * Takes the squared colour distance of each paired coefficient, averages over the fit's
   * coefficient count and takes the root.
   */
  def evaluateSHReconstruction(fit: SphericalHarmonicsLight, gt: SphericalHarmonicsLight): Double = {
    // TODO use l2, or not (if gt is provided in other base)?
    math.sqrt(fit.coefficients.zip(gt.coefficients).map{case (a,b) => (a-b).norm2}.sum / fit.coefficients.length)
  }

  /**
   * Each pixel keeps its squared RGB distance with alpha ignored; that image is returned and also
   * written out by main.
   */
  def evaluateImageReconstructionRMS(fit: PixelImage[RGBA], groundTruth: PixelImage[RGBA]): (Double, PixelImage[Double]) = {
    // TODO check if all pixels are rendered
    val data = (fit - groundTruth).map{ d => d.r*d.r + d.g*d.g + d.b*d.b }
    var sum = 0.0
    data.toArray.foreach(sum += _)
    (math.sqrt(sum / data.domain.length), data)
  }

  /**
   * A point contributes its Euclidean RGB distance only when both meshes give it positive alpha,
   * but the divisor is the full point count.
   */
  def evaluateTextureReconstruction(fit: RenderParameter, gt: RenderParameter, model: MoMo): Double = {
    // evaluate as 3D reconstruction, but ignore invisible parts
    val fitMesh = model.instance(fit.momo.coefficients)
    val gtMesh = model.instance(gt.momo.coefficients)
    var sum = 0.0
    for ((f,g) <- fitMesh.color.pointData.zip(gtMesh.color.pointData)){
      if (f.a > 0 && g.a > 0) {
        val d = f - g
        sum += Vector(d.r, d.g, d.b).norm
      }
    }
    // TODO check if all GT-visible points are also fit-visible
    sum / fitMesh.color.pointData.length
  }

  /**
   * Returns, in the order main destructures them, the shape RMS, the shape difference rendered
   * with the default square parameters (None where no surface covers a pixel), the light error and
   * the texture error.
   */
  def evaluateFitToGT(fitParam: RenderParameter, gtParam: RenderParameter, model: MoMo, mesh: TriangleMesh3D): (Double, PixelImage[Option[Vector[_3D]]], Double, Double) = {
    val (d, dOnSurface) = evaluate3DReconstruction(fitParam, gtParam, model)
    val dTex = evaluateTextureReconstruction(fitParam, gtParam, model)
    (d, renderPropertyImage(RenderParameter.defaultSquare)(mesh, dOnSurface),
      evaluateSHReconstruction(fitParam.environmentMap, gtParam.environmentMap),
      dTex)
  }

  def main(args: Array[String]): Unit = {
    scalismo.initialize()

    val level = "l6"
    val modelType = "bfm"

    // The .get calls throw if a file cannot be read, which ends the whole run.
    val model = MoMoIO.read(new File(s"/export/faces/model/model2015.1/model/model2015-1_${level}_bfm_rms.h5")).get

    val gtDir = s"/home/jdoe/work/Code/faces-scala-prt/fit/targets/realistic/scan_${modelType}_${level}"
    val fits = IndexedSeq(
      new File(s"/tmp/transferModelFit/scan_${level}_bfm_withShadowOpt/"),
      new File(s"/tmp/transferModelFit/scan_${level}_bfm_noShadows/")
    )
    // Each entry pairs a run folder with evaluations of its fit-best and fitter-lminit parameters
    // and with the image comparison of target.png against fit-best.png.
    val evalResults = fits.map(fitDir => {
      val fitParam = RenderParameterIO.read(new File(fitDir + "/fit-best.rps")).get
      val initParam = RenderParameterIO.read(new File(fitDir + "/fitter-lminit.rps")).get // for comparison
      val gtParam = RenderParameterIO.read(new File(gtDir + ".rps")).get
      val fitBestFn = new File(fitDir + "/fit-best.png")
      val (dImg, dImage) = evaluateImageReconstructionRMS(
        PixelImageIO.read[RGBA](new File(fitDir + "/target.png")).get,
        PixelImageIO.read[RGBA](fitBestFn).get)
      (fitDir,
        evaluateFitToGT(fitParam, gtParam, model, model.mean.shape),
        evaluateFitToGT(initParam, gtParam, model, model.mean.shape),
        (dImg, dImage)
      )
    })

    // create images for the paper
    for ( result <- evalResults) {
      val (fitDir,
          (d, differenceRendering, dSHl, dTex),
          (dInit, differenceRenderingInit, dSHlInit, dTexInit ),
          (dImg, dImage)
      ) = result
      val cm = 10.0
      // Pixels without surface become 0, and vector lengths are divided by cm before being
      // rescaled to [0,1] for writing.
      val differenceInCentimeters = differenceRendering.map(_.map(_.norm / cm).getOrElse(0.0))
      val differenceOnRangeInCM = PixelImageNormalization.normalizeDoubleImageToRange(differenceInCentimeters, 0.0, 1.0)
      // Results are written into each run's own folder under fixed names, so a rerun replaces
      // them.
      PixelImageIO.write(differenceOnRangeInCM, new File(fitDir, "aaa_renderingDifference3D.png")).get
      PixelImageIO.write(dImage, new File(fitDir, "aaa_renderingDifferenceImage.png")).get

      // TODO average SH comparison and render
      
      val name = fitDir.getName
      // println with two arguments prints them together as one tuple.
      println(name, f"shape diff: $d%.2f, $dInit%.2f (init), shl diff: $dSHl%.2f, $dSHlInit%.2f (init), img diff: $dImg%.2f, texture difference: $dTex%.2f, $dTexInit%.2f (init)")
    }

  }
}
