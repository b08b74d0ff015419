/*
 * Builds glossy parameters by taking the technique's defaults for the mesh shape and replacing the
 * BRDF color with the mesh's vertex colors; the auxiliary data is Unit and is delegated unchanged.
 */
package faces.render.prt.transfermodelling.parametermodels

import faces.render.prt.parametricrendering.ParametricPrtTechnique
import faces.render.prt.parametricrendering.techniques.parameters.GlossyParameters
import faces.render.prt.transfermodelling.ParameterModel
import scalismo.faces.mesh._
import scalismo.faces.momo.MoMoCoefficients

/**
  * Use default parameters, but take color from mesh
  */
case class GlossyParameterModel(technique: ParametricPrtTechnique[GlossyParameters, Unit]) extends ParameterModel[GlossyParameters, Unit] {
  private val default = DefaultParameterModel(technique)

  /**
   * Defaults are computed first and then recolored, so shape-derived settings stay while the color
   * follows the mesh.
   */
  override def getParameters(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients): GlossyParameters = default.getParameters(mesh, coefficients).withColoredBrdf(mesh.color)

  override def getAuxiliaryData(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients, parameters: GlossyParameters): Unit = default.getAuxiliaryData(mesh, coefficients, parameters)
}
