package faces.render.prt.transfermodelling.parametermodels

import faces.render.prt.parametricrendering.TechniqueParameters
import faces.render.prt.transfermodelling.ParameterModel
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.MoMoCoefficients

/**
  * A parameter model that keeps fitting parameters constant
  *
  * @param params Fixed rendering parameters
  * @param data Fixed auxiliary data
  */
case class ConstantParameterModel[TParam <: TechniqueParameters, TData](params: TParam, data: TData) extends ParameterModel[TParam, TData] {

  /**
   * Returns the same params for every mesh and coefficients.
   */
  def getParameters(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients): TParam = params

  /**
   * Ignores the parameters argument, so data can disagree with parameters the caller changed.
   */
  def getAuxiliaryData(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients, parameters: TParam): TData = data

}
