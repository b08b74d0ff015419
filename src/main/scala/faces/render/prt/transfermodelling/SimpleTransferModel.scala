/*
 * Lets transfer models whose result depends only on the morphable model coefficients serve as a
 * general TransferModel, ignoring any technique parameters and auxiliary data.
 */
package faces.render.prt.transfermodelling

import faces.render.prt.GreyOrRGB
import faces.render.prt.transfersimulation.Transfer
import scalismo.faces.momo.MoMoCoefficients

/**
 * trait for transfer models which do not require parameter or auxiliary data
 */
trait SimpleTransferModel extends TransferModel[TPar, Any] {
  def getTransfer(coefficients: MoMoCoefficients): GreyOrRGB[Transfer]

  /**
   * Final so subclasses implement only the coefficient overload; parameters and data are
   * discarded.
   */
  final override def getTransfer(coefficients: MoMoCoefficients, parameters: TPar, data: Any): GreyOrRGB[Transfer] =
    getTransfer(coefficients)

  def apply(coefficients: MoMoCoefficients): GreyOrRGB[Transfer] = getTransfer(coefficients)

  override final def apply(coefficients: MoMoCoefficients, parameters: TPar, data: Any): GreyOrRGB[Transfer] =
    super.apply(coefficients, parameters, data)
}
