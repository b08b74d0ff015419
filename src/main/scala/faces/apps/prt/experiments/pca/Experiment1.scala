/*
 * Fits a principal-component model to per-point shadowed light-transfer vectors on the mean face
 * shape of two morphable models and prints the resulting variances. For each model, the transfer
 * is taken from a disk cache or, if absent, simulated with 40 samples at spherical-harmonics order
 * 5 and stored. Each surface point contributes one vector to the model, so the variance spectrum
 * shows how much the transfer varies across points of a single shape.
 */
package faces.apps.prt.experiments.pca

import java.io.File

import faces.apps.prt.experiments.linalg.PCModel
import faces.apps.prt.experiments.pca.experimentutils.ExperimentUtils
import faces.render.prt.io.{PersistentCaching, transferIO}
import faces.render.prt.transfersimulation.Transfer
import scalismo.faces.io.MoMoIO

object Experiment1 extends App {
  // Runs before any model file is read, since scalismo I/O depends on this setup.
  scalismo.initialize()

  val rootPath = "C:/Users/user/Dropbox/Studium/Bachelorarbeit/Data/"
  val cachePath = "E:/tmp/cache/"

  def experiment1(transferData: Transfer): Unit = {
    val model = PCModel(
      Transfer.toSurfacePointProperty(transferData).pointData.map(_.toDenseVector))(PCModel.DefaultVectorizer)

    println(model.variance)
    // Prints each variance on its own line with its component index, after the whole vector has
    // been printed once.
    for ((v, i) <- model.variance.toArray.zipWithIndex)
      println(s"$v, $i")
  }

  lazy val momoL5 = MoMoIO.read(new File(rootPath + "momo/model2012-bfm-l5-rms.h5")).get.neutralModel
  lazy val momoL7 = MoMoIO.read(new File(rootPath + "momo/model2012-bfm-l7-rms.h5")).get.neutralModel

  lazy val sampleCount = 40
  lazy val shOrder = 5

  lazy val transferL5 = PersistentCaching.loadOrGenerateAndStore[Transfer](cachePath + "meanL5.transfer")(
    ExperimentUtils.getShadowTransferData(momoL5.mean.shape, sampleCount, shOrder))
  lazy val transferL7 = PersistentCaching.loadOrGenerateAndStore[Transfer](cachePath + "meanL7.transfer")(
    ExperimentUtils.getShadowTransferData(momoL7.mean.shape, sampleCount, shOrder))

  experiment1(transferL5)
  experiment1(transferL7)
}
