/*
 * Tracks the best-scoring render parameter a sampling chain has produced so far. After every
 * logged state, it hands that best sample to a caller-supplied callback. The companion object only
 * forwards its arguments to the constructor.
 */
package faces.paper.figures.old

import java.io.File

import scalismo.faces.parameters.RenderParameter
import scalismo.sampling.DistributionEvaluator
import scalismo.sampling.loggers.{BestSampleLogger, ChainStateLogger}

/**
  * passes the best sample of a chain so far to the file generator after each logged state
  */
class FileBestLogger(evaluator: DistributionEvaluator[RenderParameter],
                     fileName: File,
                     fileGenerator: RenderParameter => Unit)
  extends ChainStateLogger[RenderParameter] {

  private val bestLogger = BestSampleLogger(evaluator)

  override def logState(sample: RenderParameter): Unit = {
    bestLogger.logState(sample)
    // This runs after the update, so the callback already sees any improvement from the current
    // sample.
    dumpToFile()
  }

  def dumpToFile(): Unit = {
    val best = bestLogger.currentBestSample()

    // Before any sample is logged, the best is empty and the callback is skipped. After that it
    // fires on every logged state, even when the best has not changed.
    best.map(b => fileGenerator(b))

  }
}
object FileBestLogger {
  def apply (evaluator: DistributionEvaluator[RenderParameter],
             fileName: File,
             fileGenerator: (RenderParameter) => Unit): FileBestLogger =
    new FileBestLogger(evaluator, fileName, fileGenerator)
}
