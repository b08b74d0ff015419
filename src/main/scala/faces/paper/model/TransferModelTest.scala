/*
 * Builds a linear transfer model for Lambertian rendering from a morphable face model, writes it
 * to an .h5 file and validates it against an exact transfer model. The technique and parameter
 * model, with their spherical harmonic bands, occlusion samples and bounces, are object fields
 * shared by the exact and linear models, so both render under the same settings. main loads the
 * model, draws training coefficients, builds and saves the linear model, then validates it.
 */
package faces.paper.model

import java.io.File

import faces.paper.ShapeSampling
import faces.render.prt.numerics.VectorsOnUnitSphere
import faces.render.prt.parametricrendering.decorators.{PersistentCaching, ProfiledTechnique}
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.transfermodelling.RenderingModel
import faces.render.prt.transfermodelling.parametermodels.LambertParameterModel
import faces.render.prt.transfermodelling.transfermodels.ExactTransferModel
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.{CoefficientGrid, CoefficientSelector, LinearTransferModel}
import scalismo.faces.io.MoMoIO
import scalismo.faces.momo.{MoMo, MoMoCoefficients}
import scalismo.faces.parameters._
import scalismo.utils.Random

object TransferModelTest {

  /**
   * A fixed seed keeps the random draws the same from run to run; validation is also given this
   * seed explicitly.
   */
  implicit val rnd2: Random = Random(1024)

  val bounces = 0
  val shBands = 3
  val occlusionSamples = VectorsOnUnitSphere(n = 900, algorithm = VectorsOnUnitSphere.SphericalGrid)

  /**
   * The exact and linear models both use this decorated technique, so they share the same caching
   * path.
   */
  val technique = LambertTechnique
    .withDecorator(ProfiledTechnique(_))
    .withDecorator(PersistentCaching(_))
    .withCachingPath("/tmp/prt-cache/model-builder")

  val parameterModel = LambertParameterModel(technique)
    .withParameterModifier(_.withOcclusionRaycastSamples(occlusionSamples)
      .withLightBounces(bounces)
      .withShBands(shBands))

  val exactTransferModel = RenderingModel(technique)
    .withTransferModelTemplate(ExactTransferModel.apply)
    .withParameterModel(parameterModel)
    .toModel
  /**
   * Picks 7 shape, 0 color and 3 expression coefficients plus an affine bias as the linear model's
   * inputs.
   */
  val coefficientSelector = CoefficientSelector.RangeSelector(shapeCount = 7, colorCount = 0, expressionCount = 3, affineBias = true)

  val level = "l6"
  val isNeutral = false
  val modelType = "bfm"
  /**
   * With level "l6" and type "bfm" this resolves to model2015-1_l6_bfm_rms.h5.
   */
  val momoFile = new File(s"/export/faces/model/model2015.1/model/model2015-1_${level}_${modelType}_rms.h5")
  val out = "/home/jdoe/work/Code/faces-scala-prt/fit/models"

  def main(args: Array[String]): Unit = {

    scalismo.initialize()

    // Both branches call get, so a failed read throws, and in the expression branch so does a file
    // without an expression model.
    val momo = {
      if (isNeutral) {
        MoMoIO.read(momoFile).get.neutralModel
      }
      else {
        MoMoIO.read(momoFile).get.expressionModel.get
      }
    }

    // get meshes of a low dimensional MoMo Model
    val coefficients = getMoMoCoefficients(momo, isNeutral)
    val coefficientSamples = coefficients.length
    println("number of training samples: " + coefficientSamples)

    // build linear model
    val linearTransferModel = LinearTransferModel.buildModel(technique, parameterModel, momo, coefficients, coefficientSelector)

    // save linear transfer model
    val linearTransferModelFile = new File(out +
      s"/transfer_${level}_bfm" +
      s"_nTraining_${coefficientSamples}" +
      s"_shOrder_$shBands" +
      s"_occlusion_${VectorsOnUnitSphere.toIndexedSeq(occlusionSamples).size}" +
      s"_bounces_$bounces" +
      s"_isNeutral_$isNeutral" +
      s".h5")

    // Creates the output folder so saving does not fail when it is missing.
    java.nio.file.Files.createDirectories(linearTransferModelFile.toPath.getParent)
    LinearTransferModelIO.saveTransferModel(linearTransferModel, linearTransferModelFile)

    // validate transfer models
    val model = RenderingModel(technique)
      .withTransferModel(linearTransferModel)
      .withParameterModel(parameterModel)
      .toModel
    Validation.validate(momo, Validation.createValidationShape(0, 1.0, coefficients.head), exactTransferModel, model, out + "/")(rnd2)

  }

  def getMoMoCoefficients(model: MoMo, isNeutral: Boolean): IndexedSeq[MoMoCoefficients] = {

    // Generate random samples
    val instanceCoeffs = RenderParameter.defaultSquare.momo.withNumberOfCoefficients(7, 7, 5).coefficients
    // Ten rounds of opposing random samples, taken from the neutral model using 7/7/5 coefficient
    // counts.
    val dataRandomOpposing = (0 until 10).flatMap(_ => ShapeSampling.generateShapeDataRandomOpposing(model.neutralModel, instanceCoeffs))

    // Coefficient grid sampling
    val coefficientSampling = CoefficientGrid.sampling_2p2_2p2_2p2
    val coefficientsGrid = (
      IndexedSeq.newBuilder[MoMoCoefficients]
        ++= dataRandomOpposing
        ++= CoefficientGrid(coefficientSampling)
    )
    // The expression grid is appended only for the expression model; the builder is changed in
    // place, so the if's result need not be kept.
    if (!isNeutral) coefficientsGrid ++= CoefficientGrid(expressionRanges = coefficientSampling)

    coefficientsGrid.result()
  }

}
