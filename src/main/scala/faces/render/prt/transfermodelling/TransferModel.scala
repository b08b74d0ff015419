package faces.render.prt.transfermodelling

import faces.render.prt.GreyOrRGB
import faces.render.prt.transfersimulation.Transfer
import scalismo.faces.momo.MoMoCoefficients

/** Provides the transfer of a model instance; contravariant, so a model for any parameters serves specific ones. */
trait TransferModel[-TParams <: TPar, -TData] {
  def getTransfer(coefficients: MoMoCoefficients, parameters: TParams, data: TData): GreyOrRGB[Transfer]

  def apply(coefficients: MoMoCoefficients, parameters: TParams, data: TData): GreyOrRGB[Transfer] =
    getTransfer(coefficients, parameters, data)
}
