package faces.render.prt.transfermodelling

import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.MoMoCoefficients

/**
  * A parameter model describes how the rendering parameters ([[TParams]]) used to
  * generate a given [[MoMoCoefficients]] and [[VertexColorMesh3D]] are computed.
  * It also defines the type of possible additional auxilliary data ([[TData]]) which might get
  * extracted from the mesh, coefficients or rendering parameters.
  *
  * The two main functions of this trait are [[getParameters]] and [[getAuxiliaryData]].
  *
  * @tparam TParams Type of the rendering parameters used for this parameter model, requires [[TPar]]
  * @tparam TData Type of the additional auxiliary data which can be extracted by this parameter model.
  *               If you don't need any auxiliary data, you can set this to [[Unit]]
  */
trait ParameterModel[TParams <: TPar, TData] {

  /**
    * A function which returns the rendering parameters for the given mesh and coefficients.
    * IMPORTANT: this function is usually extremely ambiguous, i.e. the true function got lost.
    * We try to find parameters which might explain the given mesh and coefficients, but there is
    * almost certainly multiple possible valid parameters.
    */
  def getParameters(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients): TParams

  /**
    * A function which returns the auxiliary data for the given mesh, coefficients and rendering parameters.
    */
  def getAuxiliaryData(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients, parameters: TParams): TData

  /**
    * Returns a customized parameter model which applies the given modifier to the parameters of this model.
    * The auxiliary data will be carried from this model.
    * @param parameterModifier Function applied to the rendering parameters of this model
    */
  def withParameterModifier(parameterModifier: TParams => TParams): ParameterModel.CustomizedParameterModel[TParams, TData] = {
    // Only the parameter modifier is set. Auxiliary data passes through unchanged because its
    // modifier stays None.
    ParameterModel.CustomizedParameterModel(this, parameterModifier = Some(parameterModifier))
  }

  /**
    * Returns a customized parameter model which applies the given modifier to the auxiliary data of this model.
    * The rendering parameters will be carried from this model.
    * @param auxDataModifier Function applied to the auxiliary data of this model
    */
  def withAuxDataModifier(auxDataModifier: TData => TData): ParameterModel.CustomizedParameterModel[TParams, TData] = {
    // Only the auxiliary data modifier is set. Parameters pass through unchanged because their
    // modifier stays None.
    ParameterModel.CustomizedParameterModel(this, auxDataModifier = Some(auxDataModifier))
  }

  /**
    * Simple convenience method which combines the two methods [[getParameters()]] and [[getAuxiliaryData()]].
    */
  final def getParametersAndAuxData(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients): (TParams, TData) = {
    val parameters = getParameters(mesh, coefficients)
    // Auxiliary data is derived from the parameters returned above, so in a customized model it
    // sees the already modified parameters.
    val auxData = getAuxiliaryData(mesh, coefficients, parameters)
    (parameters, auxData)
  }
}
object ParameterModel {

  /**
    * A customized parameter model which can be used to replace parts (or all) of an underlying parameter model.
    * The defined modifiers will be called after applying the function of the underlying parameter model.
    *
    * The methods [[ParameterModel.withParameterModifier()]] and [[ParameterModel.withAuxDataModifier()]]
    * also describe this behavior and use this class under the hood.
    *
    * @param underlyingParameterModel Underlying parameter model, specifies getParameters and getAuxiliaryData
    * @param parameterModifier Specifies how to modify the output of getParameters
    * @param auxDataModifier Specifies how to modify the output of getAuxiliaryData
    * @tparam T Type of the rendering parameters
    * @tparam D Type of the auxiliary data
    */
  sealed case class CustomizedParameterModel[T <: TPar, D](underlyingParameterModel: ParameterModel[T, D], parameterModifier: Option[T => T] = None, auxDataModifier: Option[D => D] = None) extends ParameterModel[T, D] {
    /**
     * An absent modifier returns the underlying result unchanged.
     */
    override def getParameters(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients): T = parameterModifier(underlyingParameterModel.getParameters(mesh, coefficients))
    /**
     * The parameters are passed through as given and not re-derived. The modifier only rewrites
     * the underlying auxiliary data.
     */
    override def getAuxiliaryData(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients, parameters: T): D = auxDataModifier(
      underlyingParameterModel.getAuxiliaryData(mesh, coefficients, parameters)
    )

    /**
     * Chaining extends this model instead of wrapping it again. The existing modifier runs first
     * and then the new one, or the new one alone if none was set.
     */
    final override def withParameterModifier(parameterModifier2: T => T): ParameterModel.CustomizedParameterModel[T, D] = this.copy(parameterModifier = parameterModifier.andThen(parameterModifier2))
    final override def withAuxDataModifier(auxDataModifier2: D => D): ParameterModel.CustomizedParameterModel[T, D] = this.copy(auxDataModifier = auxDataModifier.andThen(auxDataModifier2))
  }

  /**
   * This lets an Option of an endofunction be applied and chained, with None acting as the
   * identity.
   */
  private implicit class OptionalFunction[A](f: Option[A => A]) {
    def apply(a: A): A = f match {
      case Some(f) => f(a)
      case _ => a
    }
    /**
     * The result is always Some. None.andThen(g) gives Some(g), and Some(f).andThen(g) gives
     * Some(x => g(f(x))).
     */
    def andThen(g: A => A): Option[A => A] = Some(f match {
      case Some(f) => f.andThen(g)
      case _ => g
    })
  }

}
