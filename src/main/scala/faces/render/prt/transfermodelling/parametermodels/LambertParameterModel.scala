/*
 * Supplies Lambert technique parameters for a mesh by delegating to a default parameter model
 * built from the same technique, then colouring the BRDF with the mesh's vertex colours, while
 * auxiliary data comes straight from that default model.
 */
package faces.render.prt.transfermodelling.parametermodels

import faces.render.prt.parametricrendering.techniques.parameters.LambertParameters
import faces.render.prt.parametricrendering.ParametricPrtTechnique
import faces.render.prt.transfermodelling.ParameterModel
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.MoMoCoefficients

case class LambertParameterModel(technique : ParametricPrtTechnique[LambertParameters, Unit]) extends ParameterModel[LambertParameters, Unit] {

  /**
   * Built once per instance and used by both methods, so parameters and auxiliary data come from
   * the same default model.
   */
  private val default = DefaultParameterModel(technique)

  override def getParameters(mesh : VertexColorMesh3D, coefficients : MoMoCoefficients) : LambertParameters = {
    //note that we use coloring of BRDF here - if not wanted, use default model directly
    default.getParameters(mesh, coefficients).withColoredBrdf(mesh.color)
  }

  override def getAuxiliaryData(mesh : VertexColorMesh3D, coefficients : MoMoCoefficients, parameters : LambertParameters) : Unit ={
    default.getAuxiliaryData(mesh, coefficients, parameters)
  }

}
