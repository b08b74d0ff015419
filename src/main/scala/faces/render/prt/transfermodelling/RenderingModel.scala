package faces.render.prt.transfermodelling

import faces.render.prt.GreyOrRGB
import faces.render.prt.parametricrendering.{ParametricPrtImageRender, ParametricPrtMoMoRenderer, ParametricPrtTechnique}
import faces.render.prt.transfersimulation.Transfer
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.{MoMo, MoMoCoefficients}

/**
 * Rendering model, which pulls together all components required to render the model
 */
trait RenderingModel[TParams <: TPar, TData]
  extends TransferModel[TParams, TData]
  with ParameterModel[TParams, TData]
{
  def getRenderer(coefficients: MoMoCoefficients, meshInstance: VertexColorMesh3D): ParametricPrtImageRender

  /**
   * The renderer gets this model itself, so it uses these same parameter and transfer definitions.
   */
  def getParametricMoMoRenderer(momo: MoMo): ParametricPrtMoMoRenderer[TParams, TData] = new ParametricPrtMoMoRenderer(momo, this)

  /**
   * Returns the simulated transfer functions
   * @param model morphable model instance
   * @param coefficients coefficients of instance
   */
  def getTransfer(model: MoMo, coefficients: MoMoCoefficients): GreyOrRGB[Transfer] = {
    // The instance is built from the same coefficients that are passed on, so the parameters and
    // the transfer describe one face.
    val instance = model.instance(coefficients)
    // Parameters and auxiliary data are derived from the mesh first, because the transfer depends
    // on both.
    val (par, aux) = getParametersAndAuxData(instance, coefficients)
    getTransfer(coefficients, par, aux)
  }
}

object RenderingModel {

  /**
   * A provider gets the technique, so one template can be reused with different techniques.
   */
  type PModelProvider[T <: TPar, D] = PPTech[T,D] => ParameterModel[T, D]
  /**
   * The transfer provider also receives the parameter model, so the transfer can be built to match
   * it.
   */
  type TModelProvider[T <: TPar, D] = (PPTech[T,D], ParameterModel[T, D]) => TransferModel[T, D]

  /**
   * The builder starts empty; calling toModel before both models are set throws
   * IllegalStateException.
   */
  def apply[TParams <: TPar, TData](technique: ParametricPrtTechnique[TParams, TData]): CompositeModelBuilder[TParams, TData] = CompositeModelBuilder(technique)

  def apply[TParams <: TPar, TData](technique: ParametricPrtTechnique[TParams, TData],
                                    parameterModel: ParameterModel[TParams, TData],
                                    transferModel: TransferModel[TParams, TData]): RenderingModel[TParams, TData] =
    // The technique and the two models are not checked here; the caller must make sure they fit
    // together.
    new DefaultRenderingModel(technique, parameterModel, transferModel)

  /**
   * Builder to construct composite rendering model
    *
    * @tparam T Type of rendering parameters
    * @tparam D Type of peripheral data
   */
  case class CompositeModelBuilder[T <: TPar, D] private (
    technique: PPTech[T,D],
    parameterModel: Option[PModelProvider[T,D]] = None,
    transferModel: Option[TModelProvider[T,D]] = None
    ) {

    /**
     * Adds a parameter model to the builder (template version)
      *
     * @return new builder with given parameter model
     */
    def withParameterModelTemplate(
      parameterModel: PModelProvider[T,D]
    ) : CompositeModelBuilder[T,D] = copy(
      parameterModel = Some(parameterModel)
    )

    /**
      * Adds a parameter model to the builder
      */
    def withParameterModel(
      parameterModel: ParModel[T, D]
    ) : CompositeModelBuilder[T,D] = copy(parameterModel = Some((_: PPTech[T, D]) => parameterModel))

    /**
     * Adds a transfer model to the builder (template version)
 *
     * @return new builder with given transfer model
     */
    def withTransferModelTemplate(
      transferModel: (PPTech[T,D],ParModel[T,D]) => TransferModel[T, D]
    ) : CompositeModelBuilder[T,D] = copy(
      transferModel = Some(transferModel)
    )

    /**
      * Adds a transfer model to the builder
      */
    def withTransferModel(
      transferModel: TransferModel[T, D]
    ) : CompositeModelBuilder[T,D] = copy(transferModel = Some((_: PPTech[T, D], _: ParModel[T, D]) => transferModel))

    /**
     * Builds a parametric image renderer
      *
      * @return a parametric image renderer using the specified model
     */
    def getParametricMoMoRenderer(momo: MoMo): ParametricPrtMoMoRenderer[T, D] = toModel.getParametricMoMoRenderer(momo)

    /**
     * Builds a rendering model
      *
      * @throws IllegalStateException if parameter model or transfer model are not set
     * @return a rendering model
     */
    implicit def toModel: RenderingModel[T, D] = (parameterModel, transferModel) match {
      // The parameter provider runs first, because its result is passed to the transfer provider.
      // toModel is a def, so every call or implicit conversion runs both providers again and
      // builds a new model.
      case (Some(p), Some(t)) =>
        val parameterModelInstance = p(technique)
        val transferModelInstance = t(technique, parameterModelInstance)

        RenderingModel(technique, parameterModelInstance, transferModelInstance)
      // This case is checked first, so when neither model is set, the parameter-model error is the
      // one reported.
      case (None, _) => throw new IllegalStateException("Parameter model has not been set.")
      case (_, None) => throw new IllegalStateException("Transfer model has not been set.")
    }
  }

  /**
   * Combined transfer and parameter model
    *
    * @param technique parametric technique
   * @param parameterModel parameter model
   * @param transferModel transfer model
   * @tparam TParams type of model parameters
   * @tparam TData type of auxiliary model data
   */
  case class DefaultRenderingModel[TParams <: TPar, TData](
    technique: ParametricPrtTechnique[TParams, TData],
    parameterModel: ParameterModel[TParams, TData],
    transferModel: TransferModel[TParams, TData]
  ) extends RenderingModel[TParams, TData]
    with ParameterModel[TParams, TData]
    with TransferModel[TParams, TData]
  {

    override def getRenderer(coefficients: MoMoCoefficients, meshInstance: VertexColorMesh3D): ParametricPrtImageRender = {
      // getRenderer asks parameterModel directly rather than going through the forwarding methods
      // below.
      val (parameters, data) = parameterModel.getParametersAndAuxData(meshInstance, coefficients)
      val transfer = transferModel.getTransfer(coefficients, parameters, data)
      // The same parameters and data used for the transfer are given to the renderer.
      technique.getRenderer(parameters, transfer, data)
    }

    override def getParameters(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients): TParams =
      parameterModel.getParameters(mesh, coefficients)

    override def getAuxiliaryData(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients, parameters: TParams): TData =
      parameterModel.getAuxiliaryData(mesh, coefficients, parameters)

    override def getTransfer(coefficients: MoMoCoefficients, parameters: TParams, data: TData): GreyOrRGB[Transfer] = {
      transferModel.getTransfer(coefficients, parameters, data)
    }
  }

}
