package faces.render.prt.parametricrendering.decorators

import faces.render.prt.GreyOrRGB
import faces.render.prt.parametricrendering._
import faces.render.prt.transfersimulation.{OcclusionInformation, Transfer}
import scalismo.mesh.TriangleMesh3D

/**
  * A technique decorator can be used to wrap an existing PRT technique and modify its behavior.
  * The class forwards all requests (steps) to the decorated technique and returns its result by default.
  * Override steps to modify their behavior.
  *
  * @tparam TParams the concrete technique parameters.
  * @tparam TData the concrete technique data.
  */
abstract class TechniqueDecorator[TParams <: TechniqueParameters, TData]
  extends ParametricPrtTechnique[TParams, TData] {

  /**
    * The underlying technique that is decorated.
    *
    * @return the decorated technique.
    */
  val technique: ParametricPrtTechnique[TParams, TData]

  /**
    * The name of the decorator. It is the same name as the decorated technique.
    *
    * @inheritdoc
    */
  override final def name: String = technique.name

  /**
    * Forwards the call to the [[technique]]'s `getDefaultParameters(...)` function.
    *
    * @inheritdoc
    */
  override final def getDefaultParameters(mesh: TriangleMesh3D): TParams = {
    // This is final, so a decorator cannot alter the defaults. Parameters therefore always match
    // what the wrapped technique expects.
    technique.getDefaultParameters(mesh)
  }

  /**
    * Forwards the call to the [[technique]]'s `precomputeAuxiliaryData(...)` function.
    *
    * @inheritdoc
    */
  override def precomputeAuxiliaryData(parameters: TParams): TData = {
    technique.precomputeAuxiliaryData(parameters)
  }

  /**
    * Forwards the call to the [[technique]]'s `simulateTransfer(...)` function.
    *
    * @inheritdoc
    */
  override def simulateTransfer(parameters: TParams, occlusion: OcclusionInformation, data: TData): GreyOrRGB[Transfer] = {
    technique.simulateTransfer(parameters, occlusion, data)
  }

  /**
    * Forwards the call to the [[technique]]'s `simulateTransferBounces(...)` function.
    *
    * @inheritdoc
    */
  override def simulateTransferBounces(parameters: TParams, occlusion: OcclusionInformation, data: TData): IndexedSeq[GreyOrRGB[Transfer]] = {
    technique.simulateTransferBounces(parameters, occlusion, data)
  }

  /**
    * Forwards the call to the [[technique]]'s `getParametricShader(...)` function.
    *
    * @inheritdoc
    */
  override final def getParametricShader(parameters: TParams, transfer: GreyOrRGB[Transfer], data: TData): ParametricPrtShader = {
    // This is final, so a decorator always gets the wrapped technique's shader. The transfer
    // passed in is forwarded as given.
    technique.getParametricShader(parameters, transfer, data)
  }

  /**
    * Forwards the call to the [[technique]]'s `precomputeOcclusion(...)` function.
    *
    * @inheritdoc
    */
  override def precomputeOcclusion(parameters: TParams): OcclusionInformation = {
    // Subclasses may override this and the other non-final steps. Forwarding here stays a plain
    // pass-through so that decorators can wrap each other.
    technique.precomputeOcclusion(parameters)
  }

}
