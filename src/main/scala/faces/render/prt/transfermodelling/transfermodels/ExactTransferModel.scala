package faces.render.prt.transfermodelling.transfermodels

import faces.render.prt.GreyOrRGB
import faces.render.prt.parametricrendering.{ParametricPrtTechnique, TechniqueParameters}
import faces.render.prt.transfermodelling.{ParameterModel, TransferModel}
import faces.render.prt.transfersimulation.Transfer
import scalismo.faces.momo.MoMoCoefficients

/**
  * A transfer model that directly simulates transfer using the parametric technique for the given parameters
  */
case class ExactTransferModel[P <: TechniqueParameters, D](technique : ParametricPrtTechnique[P, D], parameterModel : ParameterModel[P, D]) extends TransferModel[P, D] {
  /**
   * Coefficients are ignored. The transfer depends only on parameters and data, and it is
   * simulated anew on every call, with no caching.
   */
  def getTransfer(coefficients : MoMoCoefficients, parameters : P, data : D) : GreyOrRGB[Transfer] = technique.simulateTransfer(parameters, data)
}
