package faces.render.prt.parametricrendering.decorators

import faces.render.prt.GreyOrRGB
import faces.render.prt.parametricrendering._
import faces.render.prt.transfersimulation.{OcclusionInformation, Transfer}

/**
  * Decorates a technique by profiling the simulation steps. When a step is executed, a message is output
  * to System.out, if the step is finished, another message indicates the time it took to perform the step.
  *
  * @param technique the technique for which the steps should be profiled
  * @tparam TParams the concrete technique parameters.
  * @tparam TData the concrete technique data.
  */
case class ProfiledTechnique[TParams <: TechniqueParameters, TData](technique: ParametricPrtTechnique[TParams, TData])
  extends TechniqueDecorator[TParams, TData] {

  /**
    * Profiles the [[technique]]'s `precomputeAuxiliaryData(...)` function by outputting
    * a message when the step is started and another message when it is finished (includes time measurement).
    *
    * @inheritdoc
    */
  override def precomputeAuxiliaryData(parameters: TParams): TData = {
    profile("Precomputing Auxiliary Data") {
      // This calls the TechniqueDecorator forwarder, so the wrapped technique does the work and
      // only the timing is added here.
      super.precomputeAuxiliaryData(parameters)
    }
  }

  /**
    * Profiles the [[technique]]'s `precomputeOcclusion(...)` function by outputting
    * a message when the step is started and another message when it is finished (includes time measurement).
    *
    * @inheritdoc
    */
  override def precomputeOcclusion(parameters: TParams): OcclusionInformation = {
    profile("Precomputing Occlusion Data") {
      super.precomputeOcclusion(parameters)
    }
  }

  /**
    * Profiles the [[technique]]'s `simulateTransfer(...)` function by outputting
    * a message when the step is started and another message when it is finished (includes time measurement).
    *
    * @inheritdoc
    */
  override def simulateTransfer(parameters: TParams, occlusion: OcclusionInformation, data: TData): GreyOrRGB[Transfer] = {
    profile("Simulating Transfer") {
      super.simulateTransfer(parameters, occlusion, data)
    }
  }

  /**
    * Profiles the [[technique]]'s `simulateTransferBounces(...)` function by outputting
    * a message when the step is started and another message when it is finished (includes time measurement).
    *
    * @inheritdoc
    */
  override def simulateTransferBounces(parameters: TParams, occlusion: OcclusionInformation, data: TData): IndexedSeq[GreyOrRGB[Transfer]] = {
    // Each override wraps exactly one delegated call, so nested steps are timed separately.
    profile("Simulating Transfer") {
      super.simulateTransferBounces(parameters, occlusion, data)
    }
  }

  /**
    * Helper function to output profiling messages.
    *
    * @param name name of the step that should be profiled.
    * @param function function to execute for the step.
    * @tparam A return type of the code block.
    * @return whatever the code block `function` returns.
    */
  private def profile[A](name: String)(function: => A): A = {
    log(s"Starting $name")
    // nanoTime is used for elapsed time because it is monotonic, unlike wall-clock time.
    val start = System.nanoTime()
    // The by-name block runs exactly once, between the two timestamps. If it throws, the exception
    // propagates and no "Finished" line is printed.
    val result = function
    // Integer division truncates to whole milliseconds, so 2,499,999 ns is logged as 2 ms and
    // steps under 1 ms show as 0 ms.
    val duration = (System.nanoTime - start) / 1000000
    log(s"Finished $name in $duration ms.")

    result
  }

  /**
    * Outputs a profiling message to System.out
    *
    * @param message the text to output.
    */
  private def log(message: String): Unit = {
    println(s"[Technique Profiler]: $message")
  }

}
