/*
 * Builds face meshes from a morphable model, runs a precomputed radiance transfer simulation on
 * each and writes the results to files. When the object starts, it loads the model and runs only
 * simulateGrid(6, 2). Each generator (mean, grid or random samples) builds a mesh and passes it to
 * simulateAndStore. That method calls simulateForMesh, which builds occlusion data, a tangent
 * space and a per-vertex BRDF, runs the simulator, and stores two of the resulting transfers
 * together with the coefficient vectors.
 */
package faces.apps.prt.experiments.momo

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import scalismo.faces.io.MoMoIO
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.MoMoCoefficients
import breeze.linalg.{DenseMatrix, DenseVector}
import breeze.stats.distributions.Gaussian
import faces.apps.prt.diagnostics.Stopwatch
import faces.apps.prt.experiments.TestLambertBRDF
import faces.apps.prt.experiments.momo.transfermodelling.LinearTransferDataProvider.DataVector
import faces.apps.prt.experiments.momo.transfermodelling.HyperCube
import faces.render.prt.render.brdf.TabulatedSHBrdf
import faces.render.prt.transfersimulation.{OcclusionInformation, Transfer, UniversalPrtSimulator}
import faces.render.prt.utils.TangentSpace

object MomoPRTBulkSimulator extends App {
  // The App body runs top to bottom, so this setup runs before the model is read below.
  scalismo.initialize()

  protected[this] type Coefficients = IndexedSeq[DenseMatrix[Double]]

  val rootFolder = "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/"

  val dataFolder = rootFolder + "momo-analysis/l5/"
  val sampleFolder = dataFolder + "samples/"
  val gridFolder = dataFolder + "grid3/"
  val momo = MoMoIO.read(new File(rootFolder + "momo/model2012-bfm-l5-rms.h5")).get.neutralModel
  val bsdf = TabulatedSHBrdf.withCosineTerm(TestLambertBRDF, 40, 5)
  val bounces = 0

  simulateGrid(6, 2)

  def simulateMean() = {
    simulateAndStore(dataFolder + "mean.transfer", momo.mean)
  }

  // Simulates one transfer per hypercube vertex; each vertex sets the first shape coefficients to +stdDev or -stdDev
  def simulateGrid(dimensions: Int, stdDev: Int = 1) = {
    // Grid dimension i maps to shape coefficient i, so the Color branch below never matches for
    // this list.
    val coefficients = (0 until dimensions).map(x => DataVector.Shape -> x)

    for(vertex <- HyperCube.getVertexIndices(dimensions)) {
      val shapeVector = DenseVector.zeros[Double](momo.shape.rank)
      val colorVector = DenseVector.zeros[Double](momo.color.rank)
      var name = ""
      for(i <- Range(0, dimensions)){
        // With stdDev 2, a vertex whose flag i is set gives coefficient i the value 2, otherwise
        // -2; coefficients past the first dimensions stay at zero.
        val v = if(vertex(i)) stdDev else -stdDev
        coefficients(i) match {
          case (DataVector.Shape, k) => shapeVector(k) = v
          case (DataVector.Color, k) => colorVector(k) = v
        }
        // Prepending puts dimension 0 last: flags true, false, true give "101".
        name = (if(vertex(i)) "1" else "0") + name
      }
      val sample = momo.instance(MoMoCoefficients(shapeVector.toArray.toIndexedSeq, colorVector.toArray.toIndexedSeq))
      // No coefficient vectors are passed here, so zero vectors are stored as the sample's
      // coefficients.
      simulateAndStore(gridFolder + s"${vertex.index}_$name.transfer", sample)
    }
  }

  def simulateRandomSamples() = {
    for (i <- Range(0, 50)){
      println(s"Evaluating Sample $i")
      // Each shape and color coefficient is drawn from a standard normal.
      val shapeSample = DenseVector.rand[Double](momo.shape.rank, Gaussian(0, 1))
      val colorSample = DenseVector.rand[Double](momo.color.rank, Gaussian(0, 1))
      val sample = momo.instance(MoMoCoefficients(shapeSample.toArray.toIndexedSeq, colorSample.toArray.toIndexedSeq))
      val name = sampleFolder + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".transfer"
      simulateAndStore(name, sample, shapeSample, colorSample)
    }
  }

  def simulateForMesh(mesh: VertexColorMesh3D) = {
    val raycastData = Stopwatch(Some("Generating RaycastData"))(OcclusionInformation.forMesh(mesh.shape, 1600))
    val tangentSpace = TangentSpace.arbitrary(mesh.shape)
    // Every vertex scales the whole tabulated BRDF by the luminance of its own color.
    val bsdfProperty = mesh.color.map{c => bsdf.map{x => x * c.toRGB.luminance }}
    val simulator = new UniversalPrtSimulator(mesh.shape, raycastData, bounces, 5, bsdfProperty, tangentSpace)
    simulator.simulateAll()
  }

  def simulateAndStore(path: String, mesh: VertexColorMesh3D, shapeSample: DenseVector[Double] = DenseVector.zeros(momo.shape.rank), colorSample: DenseVector[Double] = DenseVector.zeros(momo.color.rank)): Unit = {
    val data = simulateForMesh(mesh)
    // Element 1 of the simulator's result goes into the first field and element 0 into the second.
    MomoTransferIO.store(new File(path), MomoTransferData(Transfer.toSurfacePointProperty(data(1)).pointData, Transfer.toSurfacePointProperty(data(0)).pointData, shapeSample, colorSample))
  }
}
