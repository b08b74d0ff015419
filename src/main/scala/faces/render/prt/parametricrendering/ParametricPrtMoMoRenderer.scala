/*
 * Renders a morphable-model face through a pluggable rendering model. Each image request builds
 * the mesh instance from the parameters, gets a PRT image renderer for the model coefficients, and
 * hands the drawing to it along with PRT settings. The transfer, parameter and auxiliary-data
 * methods forward to the wrapped rendering model. One mutable slot keeps the last renderer with
 * its coefficients, and the cached variant memoizes each rendering step.
 */
package faces.render.prt.parametricrendering

import faces.render.prt.transfermodelling.TPar
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.{MoMo, MoMoCoefficients}
import scalismo.faces.parameters.RenderParameter
import faces.render.prt.transfermodelling.RenderingModel
import scalismo.faces.sampling.face.MoMoRenderer

/** MoMo renderer which uses the given rendering model to compute face colors. */
case class ParametricPrtMoMoRenderer[TParams <: TPar, TData](override val model: MoMo,
                                                             renderModel : RenderingModel[TParams, TData],
                                                             override val clearColor : RGBA = RGBA.BlackTransparent,
                                                             defaultPrtRenderParameters : PrtRenderParameter = PrtRenderParameter.default)
  extends MoMoRenderer with RenderingModel[TParams, TData] {

  /**
   * Callers of the plain MoMoRenderer interface, such as fitting code, get the PRT settings fixed
   * at construction.
   */
  override def renderImage(parameters: RenderParameter): PixelImage[RGBA] = renderImage(parameters, defaultPrtRenderParameters)

  def renderImage(parameters: RenderParameter, additionalParameters : PrtRenderParameter): PixelImage[RGBA] = {
    val meshInstance = instance(parameters)
    val coefficients = parameters.momo.coefficients
    // Only the coefficients and the mesh choose the renderer; the full parameters are passed to
    // its renderImage call below.
    val renderer = getRenderer(coefficients, meshInstance)
    renderer.renderImage(parameters, additionalParameters)
  }

  /**
   * This single-entry cache is keyed by coefficients alone, and meshInstance is not compared.
   * Every call on this instance shares it, and copies made with copy start empty.
   */
  private var rendererOption : Option[(MoMoCoefficients, ParametricPrtImageRender)] = None
  def getRenderer(coefficients: MoMoCoefficients, meshInstance: VertexColorMesh3D): ParametricPrtImageRender = rendererOption match {
    // A hit needs coefficients equal to the previous call's, so rendering the same face in two
    // poses builds the renderer once.
    case Some((cachedCoefficients, cachedRenderer)) if cachedCoefficients == coefficients => cachedRenderer
    case _ =>
      // On a miss, the new renderer takes this renderer's clear color and replaces the previous
      // entry.
      val renderer = renderModel.getRenderer(coefficients, meshInstance).withClearColor(clearColor)
      rendererOption  = Some((coefficients, renderer))
      renderer
  }

  /**
   * This supplies this renderer's model to the two-argument overload.
   */
  def getTransfer(coefficients: MoMoCoefficients): faces.render.prt.GreyOrRGB[faces.render.prt.transfersimulation.Transfer] = getTransfer(model, coefficients)

  override def getTransfer(coefficients: MoMoCoefficients, parameters: TParams, data : TData) =
    renderModel.getTransfer(coefficients, parameters, data)

  override def getParameters(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients): TParams =
    renderModel.getParameters(mesh, coefficients)

  override def getAuxiliaryData(mesh: VertexColorMesh3D, coefficients: MoMoCoefficients, parameters: TParams): TData =
    renderModel.getAuxiliaryData(mesh, coefficients, parameters)

  /** Set default PRT render parameters that are used when sampling is not controlling rendering, e.g. fitting. */
  def withDefaultPrtRenderParameters(parameters: PrtRenderParameter) =
    this.copy(defaultPrtRenderParameters=parameters)

  /** Set transparent color that is used by renderers. */
  def withClearColor(clearColor: RGBA) =
    // Because the copy starts with an empty renderer slot, the new clear color applies from the
    // next render.
    this.copy(clearColor=clearColor)

  /** Build a new renderer with LRU Caches of given size for all images, landmarks and the mesh model. */
  override def cached(cacheSize: Int) = {
    // The anonymous subclass keeps the current settings and routes each overridden call through a
    // memoized wrapper of the parent method.
    new ParametricPrtMoMoRenderer(model, renderModel, clearColor, defaultPrtRenderParameters) {

      import scalismo.utils.Memoize

      private val imageRenderer = Memoize(super.renderImage, cacheSize)
      private val meshRenderer = Memoize(super.renderMesh, cacheSize)
      private val maskRenderer = Memoize((super.renderMask _).tupled, cacheSize)
      // Keys pair a landmark id with parameters, so the size scales with the id count; for
      // example, cacheSize 10 with 70 ids holds 700 entries.
      private val lmRenderer = Memoize((super.renderLandmark _).tupled, cacheSize * allLandmarkIds.length)
      private val instancer = Memoize(super.instance, cacheSize)
      private val renderer = Memoize((super.getRenderer _).tupled, cacheSize)

      // The two-argument renderImage is not cached, but it still reaches the memoized instance and
      // getRenderer through dynamic dispatch.
      override def renderImage(parameters: RenderParameter) = imageRenderer(parameters)
      override def renderLandmark(lmId: String, parameter: RenderParameter) = lmRenderer(lmId, parameter)
      override def renderMesh(parameters: RenderParameter) = meshRenderer(parameters)
      override def instance(parameters: RenderParameter) = instancer(parameters)
      override def renderMask(parameters: RenderParameter, mask: scalismo.mesh.MeshSurfaceProperty[Double]) = maskRenderer(parameters, mask)
      override def getRenderer(coefficients: MoMoCoefficients, meshInstance: VertexColorMesh3D): ParametricPrtImageRender = renderer(coefficients, meshInstance)
    }
  }
}

object ParametricPrtMoMoRenderer {
  /**
   * The default clear color and the default PRT render parameters apply.
   */
  def apply[TParams <: TPar, TData](model : MoMo, renderModel : RenderingModel[TParams,TData]) : ParametricPrtMoMoRenderer[TParams, TData] =
    new ParametricPrtMoMoRenderer(model, renderModel)
}
