package faces.render.prt.transfermodelling.transfermodels

import faces.render.prt.parametricrendering.{ParametricPrtTechnique, TechniqueParameters}
import faces.render.prt.transfermodelling.ParameterModel
import scalismo.faces.momo.{MoMo, MoMoCoefficients}

object MeanTransferModel {
  /**
    * Creates a constant transfer model that generates the transfer for the mean coefficients
    *
    * @param technique technique used to simulate transfer
    * @param parameterModel model to generate technique parameters
    * @param momo model to generate mesh
    * @tparam TParams type of technique parameters
    */
    def apply[TParams <: TechniqueParameters, TData](technique : ParametricPrtTechnique[TParams, TData], parameterModel : ParameterModel[TParams, TData], momo : MoMo) : ConstantTransferModel = {
      // One zero each for shape, colour and expression, so the instance is the model mean.
      val meanCoefficients = MoMoCoefficients(IndexedSeq(0.0),IndexedSeq(0.0),IndexedSeq(0.0))
      // The mean-face transfer is simulated once and then reused for all coefficients.
      ConstantTransferModel(technique, parameterModel, momo, meanCoefficients)
    }

  /**
   * Curried form that fixes the model first. It forwards to the three-argument apply.
   */
  def apply[TParams <: TechniqueParameters, TData](momo : MoMo)(
    technique : ParametricPrtTechnique[TParams, TData], parameterModel : ParameterModel[TParams, TData]): ConstantTransferModel =
    MeanTransferModel(technique, parameterModel, momo)

}
