package faces.render.prt

import faces.render.prt.parametricrendering.{ParametricPrtTechnique, TechniqueParameters}

package object transfermodelling {
  /**
   * Shortcut for TechniqueParameters
   */
  type TPar = TechniqueParameters // shortcut

  /**
   * Shortcut for ParametricPrtTechnique type
    *
    * @tparam T type of technique parameter class
   * @tparam D type of auxiliary data
   */
  type PPTech[T <: TPar, D] = ParametricPrtTechnique[T, D] // shortcut
  /**
   * Alias of ParameterModel, used to shorten the builder's signatures.
   */
  type ParModel[T <: TPar, D] = ParameterModel[T, D] // shortcut
  /**
   * Alias of TransferModel.
   */
  type TFullModel[T <: TPar, D] = TransferModel[T, D] // shortcut
}
