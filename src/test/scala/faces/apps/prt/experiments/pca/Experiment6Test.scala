/*
 * Repeats Experiment6's computation in-process on the tiny model. It caches the grid faces'
 * transfers, builds and stores a five-component VerticesOverFaces model, then reloads it. It then
 * measures the model's squared error over every face for each dimension count.
 */
package faces.apps.prt.experiments.pca

import java.io.File

import breeze.linalg.sum
import faces.apps.prt.Programs
import faces.apps.prt.experiments.TinyMomo
import faces.apps.prt.experiments.pca.experimentutils.{ExperimentUtils, TransferDataSetSamplings}
import faces.apps.prt.experiments.pca.models.{VerticesOverFaces, VerticesOverFacesIO}
import faces.render.prt.io.PersistentCaching
import faces.render.prt.transfersimulation.Transfer
import org.junit.Assert._
import org.junit.Test
import scalismo.faces.io.MoMoIO

import scala.util.Try

/** Experiment6's computation: the cached vertex model over the grid faces and its approximation for d = 0 … pcaDimensions. */
class Experiment6Test {

  @Test def cachedVertexModelApproximatesTheGridFacesForEveryDimensionCount(): Unit = {
    val dir = Programs.tempDir()
    val momoPath = TinyMomo.write(new File(dir, "model.h5")).getPath
    val sampling = TransferDataSetSamplings.sampling_2p2_2p2_2p2
    val transferData = ExperimentUtils.getCachedTransferData(momoPath, dir.getPath, sampling, 0, 40, 5)
    val coefficients = ExperimentUtils.generateCoefficientGridMoMo(sampling, 0)._1
    val triangulation = MoMoIO.read(new File(momoPath)).get.referenceMesh.triangulation
    val modelPath = new File(dir, "models/model-d5.prtmodel").getPath
    // Generates the model and stores it at modelPath.
    PersistentCaching.loadOrGenerateAndStore(modelPath)(VerticesOverFaces(triangulation, transferData, coefficients, 5))(VerticesOverFacesIO)
    // This generator only throws, so the model must be read back from the file just stored.
    val vertexPCA = PersistentCaching.loadOrGenerateAndStore(modelPath)(sys.error("model not cached"): VerticesOverFaces)(VerticesOverFacesIO)
    // squared error over all faces and vertices; regression onto d components cannot do worse than the mean (d = 0)
    val errors = (0 to 5).map { d =>
      transferData.indices.map { i =>
        val approximation = vertexPCA.reduceTransferDimensions(d).instance(coefficients(i)).pointData
        // Sum over vertices of squared element differences, using the element-wise product *:*.
        approximation.zip(Transfer.toSurfacePointProperty(transferData(i)).pointData).map { case (a, t) => sum((a - t) *:* (a - t)) }.sum
      }.sum
    }
    // Five components must cut the error below 90% of the mean-only error. No count may exceed
    // that error beyond a 1e-4 relative slack for rounding.
    assertTrue(errors.toString, errors(5) < 0.9 * errors(0) && errors.forall(_ <= errors(0) * (1 + 1e-4)))
    // Asking for more dimensions than the 5 built must fail.
    assertTrue(Try(vertexPCA.reduceTransferDimensions(6)).isFailure)
  }
}
