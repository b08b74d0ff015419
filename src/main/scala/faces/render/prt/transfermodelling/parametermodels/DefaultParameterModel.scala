/*
 * Fills parameters from the technique's defaults for the mesh shape, ignoring coefficients and
 * color, and precomputes auxiliary data from whatever parameters are passed in.
 */
package faces.render.prt.transfermodelling.parametermodels

import faces.render.prt.parametricrendering.{ParametricPrtTechnique, TechniqueParameters}
import faces.render.prt.transfermodelling.ParameterModel
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.MoMoCoefficients

/**
  * Use default parameters and the corresponding auxiliary data
  */
case class DefaultParameterModel[TParams <: TechniqueParameters, TData](technique: ParametricPrtTechnique[TParams, TData]) extends ParameterModel[TParams, TData] {
  override def getParameters(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients): TParams = technique.getDefaultParameters(mesh.shape)

  /**
   * Uses only the parameters, so passing it the output of getParameters gives data that matches
   * the defaults.
   */
  override def getAuxiliaryData(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients, parameters: TParams): TData = technique.precomputeAuxiliaryData(parameters)
}
