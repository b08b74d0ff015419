/*
 * Pools the cached transfer vectors of every surface point from many sampled face shapes into one
 * data set, fits a single principal-component model and prints the sample count, vector length and
 * variance spectrum.
 */
package faces.apps.prt.experiments.pca

import faces.apps.prt.experiments.linalg.PCModel
import faces.apps.prt.experiments.pca.experimentutils.{CoefficientSampling, ExperimentUtils}
import faces.render.prt.transfersimulation.Transfer

object Experiment2 extends App {
  val rootPath = "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/"
  val momoPath = rootPath + "momo/model2012-bfm-l5-rms.h5"
  val cachePath = "E:/tmp/cache/"

  val coefficientSampling = Seq(new CoefficientSampling(225, 2.0))
  val sampleCount: Int = 40
  val shOrder: Int = 5
  val skipping = 1

  val transferData = {
    val cachedTransferData = ExperimentUtils.getCachedTransferData(momoPath, cachePath, coefficientSampling, skipping, sampleCount, shOrder)
    // flatMap merges the points of all cached shapes into one flat sequence of dense vectors, so
    // each point of each shape is one sample.
    cachedTransferData.flatMap(x => Transfer.toSurfacePointProperty(x).pointData.map(_.toDenseVector))
  }

  println(transferData.size)
  // head throws if no transfer data was loaded.
  println(transferData.head.length)
  val model = PCModel(transferData)(PCModel.DefaultVectorizer)

  println(model.variance)
  for ((v, i) <- model.variance.toArray.zipWithIndex)
    println(s"$v, $i")
}
