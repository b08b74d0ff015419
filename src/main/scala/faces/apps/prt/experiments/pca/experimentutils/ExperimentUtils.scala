/*
 * Computes single-bounce shadow transfer for face shapes and picks the shape coefficients to
 * compute it for, either as a grid or as random draws. Grid points come from
 * generateCoefficientGrid, are wrapped as model coefficients by generateCoefficientGridMoMo, and
 * are processed in parallel by getCachedTransferData, which keys each result by model file name,
 * order, sample count, sampling settings and grid indices. getCachedRandomTransferData keeps one
 * random sample per id folder and reads it back when that folder is intact. The model is a lazy
 * value, so it is only read when a transfer expression is actually evaluated.
 */
package faces.apps.prt.experiments.pca.experimentutils

import java.io.File

import breeze.linalg.DenseVector
import breeze.stats.distributions.Gaussian
import faces.render.prt.io.PersistentCaching
import faces.render.prt.transfersimulation.{OcclusionInformation, Transfer, TransferSimulatorSingleBounce}
import faces.render.prt.numerics.VectorsOnUnitSphere
import scalismo.faces.io.MoMoIO
import scalismo.faces.momo.MoMoCoefficients
import scalismo.mesh.TriangleMesh3D

import scala.language.implicitConversions

object ExperimentUtils {

  def getStandardizedPRTSamples(sampleCountSqrt: Int): VectorsOnUnitSphere = {
    // The argument is squared, so 10 gives a spherical grid of 100 directions.
    VectorsOnUnitSphere.SphericalGrid(sampleCountSqrt * sampleCountSqrt)
  }

  def getShadowTransferData(mesh: TriangleMesh3D, sampleCountSqrt: Int, shOrder: Int): Transfer = {
    val samples = getStandardizedPRTSamples(sampleCountSqrt)
    // Occlusion is found by casting the sampled directions against the mesh, and the simulator
    // then turns it into per-point transfer of the given order.
    val raycastData = OcclusionInformation.forMesh(mesh, samples)
    Transfer.fromPointProperty(new TransferSimulatorSingleBounce(mesh, raycastData, shOrder)
      .simulate.surfacePointProperty)
  }

  def generateCoefficientGrid(sampleRanges: Seq[CoefficientSampling], skipping: Int): (Seq[DenseVector[Double]], Seq[Seq[Int]]) = {
    // keeps every (skipping + 1)-th value per dimension and builds the cartesian product of the rest
    def reducedCartesianProduct[A](dimensionSamples: Seq[Seq[A]], skipping: Int): Seq[Seq[A]] = {
      val reduced = for (dim <- dimensionSamples) yield {
        // With skipping 1, indices 0, 2 and 4 of five values are kept, leaving three.
        dim.zipWithIndex.collect{case (v, i) if i % (skipping + 1) == 0 => v}
      }
      // Starting from one empty tuple makes the first dimension produce singletons. Because the
      // new dimension is the outer loop, earlier dimensions vary fastest: [a,b] and [c,d] give
      // (a,c), (b,c), (a,d), (b,d).
      reduced.foldLeft(Seq(Seq.empty[A]))((acc, dim) => {
        for {
          nextValue <- dim
          oldSeq <- acc
        } yield oldSeq :+ nextValue
      })
    }

    // Offset 2 with 5 samples gives -2, -1, 0, 1, 2.
    val samplingRanges = sampleRanges.map(s => breeze.linalg.linspace(-s.offset, s.offset, s.samples).toArray.toSeq)
    val indexRanges = sampleRanges.map(s => Range(0, s.samples))
    val samples = reducedCartesianProduct(samplingRanges, skipping)
    // The same reduction on index ranges keeps each index tuple aligned with its sample vector.
    val indices = reducedCartesianProduct(indexRanges, skipping)

    (for (s <- samples) yield DenseVector(s: _*), indices)
  }

  def generateCoefficientGridMoMo(sampleRanges: Seq[CoefficientSampling], skipping: Int): (Seq[MoMoCoefficients], Seq[Seq[Int]]) = {
    val (samples, idx) = generateCoefficientGrid(sampleRanges, skipping)
    // Only shape coefficients are set; the color part stays empty.
    val emptyVector = DenseVector[Double]()

    (samples.map(v => MoMoCoefficients(v.toArray.toIndexedSeq, emptyVector.toArray.toIndexedSeq)), idx)
  }

  implicit def stringToFile(string: String): File = new File(string)

  def getCachedTransferData(momoPath: String, cachePath: String, samples: Seq[CoefficientSampling],
                            skipping: Int, sampleCount: Int, shOrder: Int) = {
    val momoFile: File = momoPath

    lazy val momo = {
      scalismo.initialize()
      MoMoIO.read(momoFile).get.neutralModel
    }

    val (coefficients, indices) = generateCoefficientGridMoMo(samples, skipping)
    val data = for ((c, i) <- (coefficients, indices).zipped.par) yield {
      // Indices [0, 2, 4] become "-0-2-4" and then "0-2-4".
      val indexNaming = i.foldLeft("")(_ + "-" + _).substring(1)
      // The sampling Seq is inserted through its string form.
      val cachedFile = s"$cachePath/${momoFile.getName}/order$shOrder-samples$sampleCount/$samples/$indexNaming.transfer"
      println(s"Obtaining data set $indexNaming")
      PersistentCaching.loadOrGenerateAndStore(cachedFile)(
        ExperimentUtils.getShadowTransferData(momo.instance(c).shape, sampleCount, shOrder)
      )
    }
    data.toIndexedSeq
  }

  def getCachedRandomTransferData(momoPath: String, cachePath: String, sampleCount: Int, shOrder: Int, id: Int) = {
    val momoFile: File = momoPath

    lazy val momo = {
      scalismo.initialize()
      MoMoIO.read(momoFile).get
    }

    val targetFolder: File = s"$cachePath/${momoFile.getName}/order$shOrder-samples$sampleCount/random/$id"

    // A cached sample folder is only reused when it holds exactly one file.
    if (targetFolder.exists() && !(targetFolder.listFiles().length == 1)) {
      targetFolder.listFiles().foreach(_.delete())
      targetFolder.delete() // delete corrupt folder (folder exists, but contains not exactly one file)
    }
    if (targetFolder.exists()) {
      // read existing transfer file
      val transferFile = targetFolder.listFiles().head
      val transferData = faces.render.prt.io.read[Transfer](transferFile)
      // The file name stores the comma-separated coefficients written below.
      val coefficients = DenseVector(transferFile.getName.split(",").map(s => s.toDouble))

      (MoMoCoefficients(coefficients.toArray.toIndexedSeq, IndexedSeq()),
        transferData)
    } else {
      // create new sample
      val coefficients = DenseVector.rand(6, Gaussian(0,1))
      // Six standard normal coefficients drive the shape; the color part is empty.
      val momoShape = momo.instance(MoMoCoefficients(coefficients.toArray.toIndexedSeq, DenseVector.zeros[Double](0).toArray.toIndexedSeq)).shape

      val targetFile = new File(targetFolder, "/" + coefficients.toArray.mkString(","))
      println(targetFile)
      val transferData = PersistentCaching.loadOrGenerateAndStore(targetFile.toPath)(
        getShadowTransferData(momoShape, sampleCount, shOrder)
      )

      (MoMoCoefficients(coefficients.toArray.toIndexedSeq, IndexedSeq()),
        transferData)
    }
  }

}
