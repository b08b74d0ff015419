/*
 * Loads cached transfer data for two coefficient samplings of 15 samples each, and turns every
 * vertex's transfer matrix from every sample into one vector. It then fits a PCA over all of these
 * vectors together and prints the number of vectors, their length and the variance of each
 * component.
 */
package faces.apps.prt.experiments.pca

import breeze.linalg.DenseVector
import faces.apps.prt.experiments.linalg.PCModel
import faces.apps.prt.experiments.pca.experimentutils.{CoefficientSampling, ExperimentUtils}
import faces.render.prt.transfersimulation.Transfer

/**
  * Computes a PCA of the diffuse transfer vertex data and prints the variance of its components.
  */
object Experiment3 extends App {
  val rootPath = "C:/Users/jdoe/Dropbox/Studium/Bachelorarbeit/Data/"
  val momoPath = rootPath + "momo/model2012-bfm-l5-rms.h5"
  val cachePath = "E:/tmp/cache/"

  val coefficientSampling = Seq(
    CoefficientSampling(samples = 15, offset = 2.0),
    CoefficientSampling(samples = 15, offset = 2.0)
  )

  val sampleCount = 40
  val shOrder = 5
  val skipping = 1

  // load data
  val transferData = ExperimentUtils.getCachedTransferData(momoPath, cachePath, coefficientSampling, skipping, sampleCount, shOrder)
    .flatMap(x => Transfer.toSurfacePointProperty(x).pointData.map(_.toDenseVector: DenseVector[Double]))
    .toIndexedSeq

  // do pca, get components
  println(transferData.size)
  println(transferData.head.length)
  /**
   * The samples are already vectors, so the default vectorizer is passed explicitly.
   */
  val model = PCModel(transferData)(PCModel.DefaultVectorizer)

  println(model.variance)
  // Prints each component's variance next to its index, one per line.
  for ((v, i) <- model.variance.toArray.zipWithIndex){
    println(v + ", " + i)
  }

}
