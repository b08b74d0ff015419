package faces.render.prt.transfermodelling.transfermodels

import faces.render.prt.GreyOrRGB
import faces.render.prt.parametricrendering.{ParametricPrtTechnique, TechniqueParameters}
import faces.render.prt.transfermodelling.{ParameterModel, SimpleTransferModel}
import faces.render.prt.transfersimulation.Transfer
import scalismo.faces.momo.{MoMo, MoMoCoefficients}

/**
  * A transfer model that returns a constant transfer for any coefficients.
  *
  * This is useful to render all expressions / identities using the same transfer
  */
case class ConstantTransferModel(transfer : GreyOrRGB[Transfer]) extends SimpleTransferModel {
  /**
   * Coefficients are ignored, so every expression and identity gets the same transfer.
   */
  override def getTransfer(coefficients : MoMoCoefficients) : GreyOrRGB[Transfer] = transfer
}

object ConstantTransferModel {
  /**
    * Creates a constant transfer model that generates the transfer for the given parameters
    *
    * @param technique technique used to simulate transfer
    * @param parameterModel model to generate technique parameters
    * @param momo model to generate mesh
    * @param coefficients coefficients from which to generate transfer
    * @tparam TParams type of technique parameters
    */
  def apply[TParams <: TechniqueParameters, TData](technique : ParametricPrtTechnique[TParams, TData], parameterModel : ParameterModel[TParams, TData], momo : MoMo, coefficients : MoMoCoefficients) : ConstantTransferModel = {
    // These steps must stay in this order. Parameters are derived from this mesh instance, and
    // auxiliary data depends on those parameters. The transfer is simulated once here, at
    // construction, rather than on each lookup.
    val instance = momo.instance(coefficients)
    val parameters = parameterModel.getParameters(instance, coefficients)
    val data = parameterModel.getAuxiliaryData(instance, coefficients, parameters)
    val transfer = technique.simulateTransfer(parameters, data)

    ConstantTransferModel(transfer)
  }

  /**
   * Curried form that fixes the model and coefficients first, with technique and parameter model
   * supplied afterwards. It forwards to the four-argument apply.
   */
  def apply[TParams <: TechniqueParameters, TData](momo : MoMo, coefficients : MoMoCoefficients)(
    technique : ParametricPrtTechnique[TParams, TData], parameterModel : ParameterModel[TParams, TData]): ConstantTransferModel =
    ConstantTransferModel(technique, parameterModel, momo, coefficients)
}
