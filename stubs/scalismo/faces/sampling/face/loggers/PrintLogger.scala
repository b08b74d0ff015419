// Stand-in for scalismo-faces scalismo.faces.sampling.face.loggers.PrintLogger: one line per accept/reject
// ("<prefix><step> A|R", verbose adds the proposal) and per logged state ("<prefix><step> <state>").
package scalismo.faces.sampling.face.loggers

import java.io.PrintStream

import scalismo.sampling.{DistributionEvaluator, ProposalGenerator}
import scalismo.sampling.loggers.{AcceptRejectLogger, ChainStateLogger}

import scala.language.implicitConversions

class PrintLogger[A](output: PrintStream, prefix: String, isVerbose: Boolean) extends AcceptRejectLogger[A] with ChainStateLogger[A] {
  private var step = 0
  def verbose: PrintLogger[A] = new PrintLogger[A](output, prefix, true)
  private def line(s: String): Unit = { output.println(s"$prefix$step $s"); step += 1 }
  override def accept(current: A, sample: A, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit =
    line(if (isVerbose) s"A $generator" else "A")
  override def reject(current: A, sample: A, generator: ProposalGenerator[A], evaluator: DistributionEvaluator[A]): Unit =
    line(if (isVerbose) s"R $generator" else "R")
  override def logState(sample: A): Unit = line(sample.toString)
}

object PrintLogger {
  def apply[A](output: PrintStream = Console.out, prefix: String = ""): PrintLogger[A] = new PrintLogger[A](output, prefix, false)
  /** A logger built without a type argument (PrintLogger[Nothing]) serves any chain. */
  implicit def anyType[A](l: PrintLogger[Nothing]): PrintLogger[A] = l.asInstanceOf[PrintLogger[A]]
}
