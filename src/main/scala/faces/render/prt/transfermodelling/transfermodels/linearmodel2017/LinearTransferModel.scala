package faces.render.prt.transfermodelling.transfermodels.linearmodel2017

import breeze.linalg.DenseMatrix
import breeze.linalg.DenseVector
import faces.render.prt.GreyOrRGB
import faces.render.prt.Monochrome
import faces.render.prt.RGBTuple
import faces.render.prt.monoToGreyOrRGB
import faces.render.prt.parametricrendering.ParametricPrtTechnique
import faces.render.prt.parametricrendering.TechniqueParameters
import faces.render.prt.transfermodelling.ParameterModel
import faces.render.prt.transfermodelling.SimpleTransferModel
import faces.render.prt.transfermodelling.transfermodels.ExactTransferModel
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.linalg.pinv
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.linalg.pinv.pinvFromSVD
import faces.render.prt.transfersimulation.Transfer
import faces.render.prt.transfersimulation.Transfer.toSurfacePointProperty
import faces.render.prt.transfersimulation.TransferSingleBounce
import faces.render.prt.utils.Interpolators
import scalismo.common.PointId
import scalismo.faces.momo.MoMo
import scalismo.faces.momo.MoMoCoefficients
import scalismo.mesh.SurfacePointProperty

/**
  * A transfer model that changes in a linear fashion when changing the model coefficients.
  *
  * @param transferModelProperty A transfer model. For raw transfer information see
  *                              [[Transfer#toSurfacePointProperty]] for format and layout details.
  * @param coefficientSelector select a sub-space of model coefficients
  * @param shComponentsOut number of SH components of the outgoing point light
  * @param shComponentsIn number of SH components of the incoming point light
  * @param isSingleBounce is transfer single bounce
  */
case class LinearTransferModel(transferModelProperty: GreyOrRGB[SurfacePointProperty[DenseMatrix[Double]]],
                               coefficientSelector: CoefficientSelector,
                               shComponentsOut: Int,
                               shComponentsIn: Int,
                               isSingleBounce: Boolean)
  extends SimpleTransferModel {

  def getTransfer(coefficients: MoMoCoefficients): GreyOrRGB[Transfer] = {
    // The selected vector's length must equal the column count of the stored per-point matrices.
    val coefficientVector = coefficientSelector(coefficients)

    transferModelProperty
      .mapChannels(_.mapPoints(reconstructTransferMatrix(_, coefficientVector), Interpolators.DenseMatrixInterpolator))
      .mapChannels(newTransfer)
  }

  def getTransferAtPositions(coefficients: MoMoCoefficients, points: Seq[PointId]): GreyOrRGB[Seq[DenseMatrix[Double]]] = {
    val coefficientVector = coefficientSelector(coefficients)

    transferModelProperty match {
      // pointData is indexed by the raw id, so every id must be within the channel's point range.
      case RGBTuple((r, g, b)) =>
        RGBTuple((
          points.map(id => reconstructTransferMatrix(r.pointData(id.id), coefficientVector)),
          points.map(id => reconstructTransferMatrix(g.pointData(id.id), coefficientVector)),
          points.map(id => reconstructTransferMatrix(b.pointData(id.id), coefficientVector))
        ))
      // The type ascription lets the imported monoToGreyOrRGB conversion wrap the sequence as a
      // single channel.
      case Monochrome(c) =>
        (points.map(id => reconstructTransferMatrix(c.pointData(id.id), coefficientVector)): GreyOrRGB[Seq[DenseMatrix[Double]]])
    }
  }

  private def reconstructTransferMatrix(transferModel: DenseMatrix[Double], coefficients: DenseVector[Double]): DenseMatrix[Double] = {
    // The product has shComponentsOut * shComponentsIn entries. Breeze stores matrix data
    // column-major, so this reshape undoes the toDenseVector flattening used when the model was
    // fitted. Example: with 9 out, 9 in and 5 active coefficients, an 81x5 model times a 5-vector
    // gives 81 values, reshaped to 9x9.
    new DenseMatrix[Double](shComponentsOut, shComponentsIn, (transferModel * coefficients).data)
  }

  private def newTransfer(t: SurfacePointProperty[DenseMatrix[Double]]): Transfer = {
    // This keeps the reconstructed transfer of the same bounce kind as the training transfer.
    if (isSingleBounce)
      Transfer.singleBounceTransfer(t)
    else
      Transfer(t)
  }

}

object LinearTransferModel {

  /**
    * Build a linear transfer model from a pullback of an existing Mixture-of-Morphables model.
    *
    * @param momo Color model used for generating the samples.
    * @param coefficients Random samples following a distribution compatible with the color model `momo`.
    *                     This can, e.g., be drawn from a (truncated) normal distribution.
    *                     Eigenvalues of the coefficients are needed for the model reduction applied in this method,
    *                     and are assumed to be 1.0, i.e. a standard normal distribution.
    * @param coefficientSelector Select the coefficient subspace on which the resulting linear model should depend on.
    * @param technique Prt technique used to compute the transfer function for the training data.
    * @param parameterModel Parameter model for the prt technique and training data
    * @tparam TParams Parameter type specific to prt technique. For simple parameters see [[faces.render.prt.parametricrendering.StandardParameters]].
    * @tparam TData Prt technique specific auxiliary type to pass additional data.
    */
  def apply[TParams <: TechniqueParameters, TData](momo: MoMo, coefficients: Seq[MoMoCoefficients], coefficientSelector: CoefficientSelector)
                                                  (technique: ParametricPrtTechnique[TParams, TData], parameterModel: ParameterModel[TParams, TData])
  : LinearTransferModel = buildModel(technique, parameterModel, momo, coefficients, coefficientSelector)

  /**
    * Build a linear transfer model from a pullback of an existing Mixture-of-Morphables model.
    *
    * @param technique Prt technique used to compute the transfer function for the training data.
    * @param parameterModel Parameter model for the prt technique and training data
    * @param momo Color model used for generating the samples.
    * @param coefficients Random samples following a distribution compatible with the color model `momo`.
    *                     This can, e.g., be drawn from a (truncated) normal distribution.
    *                     Eigenvalues of the coefficients are needed for the model reduction applied in this method,
    *                     and are assumed to be 1.0, i.e. a standard normal distribution.
    * @param coefficientSelector Select the coefficient subspace on which the resulting linear model should depend on.
    * @tparam TParams Parameter type specific to prt technique. For simple parameters see [[faces.render.prt.parametricrendering.StandardParameters]].
    * @tparam TData Prt technique specific auxiliary type to pass additional data.
    */
  def apply[TParams <: TechniqueParameters, TData](technique: ParametricPrtTechnique[TParams, TData], parameterModel: ParameterModel[TParams, TData], momo: MoMo, coefficients: Seq[MoMoCoefficients], coefficientSelector: CoefficientSelector)
  : LinearTransferModel = buildModel(technique, parameterModel, momo, coefficients, coefficientSelector)

  // implementation of building method
  def buildModel[TParams <: TechniqueParameters, TData](technique: ParametricPrtTechnique[TParams, TData], parameterModel: ParameterModel[TParams, TData], momo: MoMo, coefficients: Seq[MoMoCoefficients], coefficientSelector: CoefficientSelector)
  : LinearTransferModel = {
    val exactTransferModel = new ExactTransferModel[TParams, TData](technique, parameterModel)

    val greyOrRgbTransfer: Seq[GreyOrRGB[Transfer]] = coefficients.map { c =>
      val instance = momo.instance(c)
      val (parameters, data) = parameterModel.getParametersAndAuxData(instance, c)
      exactTransferModel.getTransfer(c, parameters, data)
    }
    // This turns per-sample channels into per-channel samples. Every sample must have the same
    // channel count (1 or 3), or transpose throws.
    val transfer: Seq[Seq[Transfer]] = greyOrRgbTransfer.map(greyOrRGBToSeq).transpose

    // Output sizes and bounce type are read from the first sample of the first channel and are
    // assumed equal for all. An empty coefficient sequence throws here.
    val shComponentsOut = transfer.head.head.shComponentsOut
    val shComponentsIn = transfer.head.head.shComponentsIn
    val isSingleBounce = transfer.head.head.isInstanceOf[TransferSingleBounce]
    val transferModel: Seq[SurfacePointProperty[DenseMatrix[Double]]] = transfer.map(buildLinearMatrixModel(_, coefficients, coefficientSelector))

    // This restores the 1- or 3-channel layout produced by greyOrRGBToSeq; any other count throws.
    LinearTransferModel(seqToGreyOrRGB(transferModel), coefficientSelector, shComponentsOut, shComponentsIn, isSingleBounce)
  }

  private def buildLinearMatrixModel(transfer: Seq[Transfer], coefficients: Seq[MoMoCoefficients], coefficientSelector: CoefficientSelector): SurfacePointProperty[DenseMatrix[Double]] = {
    require(coefficients.length == transfer.length, "Number of elements must match.")
    // Only point 0 of each sample is checked for a non-empty matrix.
    require(transfer.forall(t => t.pointData(0).cols > 0 && t.pointData(0).rows > 0), "Transfer matrices must be larger than zero.")
    require(transfer.forall(_.triangulation == transfer.head.triangulation), "Triangulations must be the same for all samples of transfer data.")

    val triangulation = transfer.head.triangulation
    val activeCoefficients = coefficients.map(coefficientSelector.apply)

    val S = buildMatrixS(activeCoefficients) // requires double data type
    // The pseudo-inverse drops singular values below 1e-12. This keeps the fit defined when there
    // are fewer samples than coefficients or the samples are linearly dependent.
    val invS = pinv(S, 1e-12)
    new SurfacePointProperty(
      triangulation,
      triangulation.pointIds.map { point =>
        // Each matrix is flattened column-major to one column of matrixT, in the same order as the
        // samples in coefficients.
        val transferMatricesAtPoint = transfer.map(_.atPoint(point).toDenseVector)
        val matrixT = DenseVector.horzcat(transferMatricesAtPoint: _*) // requires double data type
        // matrixT is (out*in) x n and invS is n x m, so the per-point model is (out*in) x m. It is
        // the least-squares fit of T ≈ model * S over all samples.
        matrixT * invS
      },
      Interpolators.DenseMatrixInterpolator
    )
  }

  private def buildMatrixS(coefficients: Seq[DenseVector[Double]]): DenseMatrix[Double] = {
    val n = coefficients.length
    val m = coefficients.head.length
    val S = DenseMatrix.zeros[Double](m, n)

    for ((c, i) <- coefficients.zipWithIndex) {
      // Column i holds the active coefficients of sample i, matching column i of matrixT.
      S(0 until m, i) := c
    }
    S
  }

  private def greyOrRGBToSeq[A](greyOrRGB: GreyOrRGB[A]): Seq[A] = {
    greyOrRGB match {
      case RGBTuple((r, g, b)) => Seq(r, g, b)
      case Monochrome(a) => Seq(a)
    }
  }

  private def seqToGreyOrRGB[A](seq: Seq[A]) = {
    seq match {
      case Seq(a) => Monochrome(a)
      case Seq(r, g, b) => RGBTuple((r, g, b))
      case _ => throw new IllegalArgumentException("Seq must contain either 1 or 3 elements.")
    }
  }

}
