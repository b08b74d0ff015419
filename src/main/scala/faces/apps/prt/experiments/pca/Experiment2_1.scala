package faces.apps.prt.experiments.pca

import breeze.linalg.{DenseMatrix, pinv}
import faces.apps.prt.experiments.linalg.{MatrixVectorizer, PCModel}
import faces.apps.prt.experiments.pca.experimentutils.{CoefficientSampling, ExperimentUtils}
import faces.render.prt.transfersimulation.Transfer
import scalismo.faces.momo.MoMoCoefficients

/**
  * Fits the PCA coefficients of the diffuse transfer matrices as a polynomial
  * (up to third order) of the shape coefficients, i.e. checks whether they lie
  * in a subspace of [1, a, b, c, a^2, ...].
  */
object Experiment2_1 extends App {

  val rootPath = "C:/Users/jdoe/Dropbox/Studium/Bachelorarbeit/Data/"
  val momoPath = rootPath + "momo/model2012-bfm-l5-rms.h5"
  val cachePath = "E:/tmp/cache/"

  val coefficientSampling = Seq(
    CoefficientSampling(samples = 225, offset = 2.0)
  )

  val sampleCount = 40
  val shOrder = 5
  val skipping = 2

  // load data
  val transferData: scala.collection.immutable.IndexedSeq[Transfer] = ExperimentUtils.getCachedTransferData(momoPath, cachePath, coefficientSampling, skipping, sampleCount, shOrder)
  /**
   * analyze pairs samples with coefficients by position, so this grid must follow the order of the
   * cached transfer data.
   */
  val coefficients = ExperimentUtils.generateCoefficientGridMoMo(coefficientSampling, skipping)._1
  /**
   * This implicit vectorizer is what lets PCModel take the transfer matrices directly.
   */
  implicit val vectorizer = MatrixVectorizer(Transfer.toSurfacePointProperty(transferData.head).pointData.head)

  // transfer matrix of the first vertex for every sample
  val vertexTransferMatrices = transferData.map(x => Transfer.toSurfacePointProperty(x).apply(0))

  def analyze(data: Seq[DenseMatrix[Double]], sampleCoefficientsIn: Seq[MoMoCoefficients]): Unit = {

    // do pca
    val model = PCModel(data)
    // Keeps the first 15 PCA coefficients per sample, so the model needs at least 15 components.
    val pcaCoefficients = data
      .map(x => model.coefficients(x))
      .map(x => x(0 until 15))

    val sampleCoefficients = sampleCoefficientsIn.map(x => x.shape)

    println(sampleCoefficients)

    // transform coefficients into the right format
    val m = DenseMatrix.horzcat(sampleCoefficients.map(x => x.toDenseMatrix.t):_*)
    // Rows are cubes, squares, plain values and a ones row, per coefficient and without cross
    // terms; k shape coefficients give 3k+1 rows.
    val A = DenseMatrix.vertcat(
      m.mapValues(x => x*x*x), m.mapValues(x => x*x), m.mapValues(x => x), DenseMatrix.ones[Double](1, m.cols)
    )
    val B = DenseMatrix.horzcat(pcaCoefficients.map(_.toDenseMatrix.t):_*)

    val aTransformation = pinv(A)

    // Least-squares fit of B ≈ T*A; printing T*A after B shows how closely it matches.
    val T = B * aTransformation

    println(B)
    println(T*A)
  }

  analyze(vertexTransferMatrices, coefficients)

  // iterates over the vertex indices without any effect
  Transfer.toSurfacePointProperty(transferData.head).pointData.indices.map(i => {})
}
