// Stand-in for scalismo-faces scalismo.faces.sampling.face.loggers parameter-file loggers: every logged state
// ("<dir>/<prefix><counter, 8 digits>.rps", counter from 0) or the best state so far (one file, rewritten),
// in RenderParameterIO's format.
package scalismo.faces.sampling.face.loggers

import java.io.File

import scalismo.faces.io.RenderParameterIO
import scalismo.faces.parameters.RenderParameter
import scalismo.sampling.DistributionEvaluator
import scalismo.sampling.loggers.ChainStateLogger

case class ParametersFileLogger(dir: File, prefix: String) extends ChainStateLogger[RenderParameter] {
  private var counter = 0
  override def logState(sample: RenderParameter): Unit = {
    RenderParameterIO.write(sample, new File(dir, f"$prefix$counter%08d.rps")).get
    counter += 1
  }
}

case class ParametersFileBestLogger[A <: RenderParameter](evaluator: DistributionEvaluator[A], file: File) extends ChainStateLogger[A] {
  private var best = Double.NegativeInfinity
  private var last: Option[A] = None // a rejected step repeats the state: not evaluated again
  override def logState(sample: A): Unit = if (!last.contains(sample)) {
    last = Some(sample)
    val v = evaluator.logValue(sample)
    if (v > best) { best = v; RenderParameterIO.write(sample, file).get }
  }
}
