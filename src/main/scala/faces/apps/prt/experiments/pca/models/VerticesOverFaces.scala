package faces.apps.prt.experiments.pca.models

import breeze.linalg.DenseMatrix
import faces.apps.prt.experiments.linalg.{LinearRegression, MatrixVectorizer, PCModel}
import faces.apps.prt.experiments.momo.transfermodelling.TransferDataProvider
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.linalg.pinv
import faces.render.prt.transfersimulation.Transfer
import faces.render.prt.utils.Interpolators._
import scalismo.faces.momo.MoMoCoefficients
import scalismo.mesh.{SurfacePointProperty, TriangleList}

/**
  * Offers an approach to generate data over a topology using connected local linear models (PCA models living on
  * the vertices of a reference mesh). The local models are run in a transformed space based on the coefficients e_i
  * from a face PCA model.
  *
  * @param triangulation The topology on which the local models live.
  * @param vertexModels Local models (each specified as a tuple of a PCA model and a regression transformation from
  *                     face PCA coefficient space to the coefficient space of the local model).
  */
case class VerticesOverFaces(triangulation: TriangleList, vertexModels: IndexedSeq[(
                                  PCModel[DenseMatrix[Double]], // PCA model of local patch
                                  DenseMatrix[Double] // Regression transformation from face PCA e_i space to patch PCA coefficient space
                                  )]) extends TransferDataProvider {
  /**
   * All three sizes come from the first vertex model, so every vertex model must share them, and
   * an empty vertexModels throws.
   */
  def transferCols: Int = vertexModels.head._1.mean.cols
  def transferRows: Int = vertexModels.head._1.mean.rows
  /**
   * Equals the number of local PCA coefficients each regression matrix produces.
   */
  def transferPCADimensions: Int = vertexModels.head._2.rows

  def mean: SurfacePointProperty[DenseMatrix[Double]] = {
    SurfacePointProperty(triangulation, vertexModels.map(_._1.mean))
  }

  def instance(faceCoefficients: MoMoCoefficients): SurfacePointProperty[DenseMatrix[Double]] = {
    // With zero rows the regression yields no coefficients, so only the mean is returned.
    if (transferPCADimensions > 0) {
      // Each local model is evaluated using the regression result on the shape coefficients
      val shapeCoefficients = faceCoefficients.shape

      // Turns the shape coefficients into a column vector, whose length must equal the regression
      // matrix's column count.
      val regressionInput = LinearRegression.buildMatrixFromColumns(Seq(shapeCoefficients))(::, 0)

      val transferData = vertexModels.map { m =>
        val modelCoefficients = m._2 * regressionInput
        m._1.instance(modelCoefficients)
      }

      SurfacePointProperty(triangulation, transferData)
    } else {
      // no PCA components in model => return mean
      mean
    }
  }

  def reduceTransferDimensions(dimensions: Int): VerticesOverFaces = {
    require(dimensions >= 0, "New dimension count must not be smaller than zero.")
    require(dimensions <= transferPCADimensions, "New dimension count must not be larger than previous number of dimensions.")

    // Keeps the first rows of each regression matrix so its output length matches the truncated
    // local PCA model.
    val reducedModels = vertexModels.map{ case (a, b) => (a.reducePrimaryComponents(dimensions), b(0 until dimensions, ::))}
    new VerticesOverFaces(triangulation, reducedModels)
  }

  override def apply(coefficients: MoMoCoefficients): SurfacePointProperty[DenseMatrix[Double]] = instance(coefficients)
}

object VerticesOverFaces {
  /**
    * Builds an instance of the class for given reference mesh topology, training data and PCA model for face coefficients.
    *
    * @param triangulation Reference mesh topology.
    * @param transferData Training data.
    * @param faceSamplesCoefficients Face PCA coefficients (from the face PCA model) with correspondence to the training data.
    * @param transferDimensions Number of components kept in each local PCA model (negative keeps all).
    */
  def apply(triangulation: TriangleList,
            transferData: Seq[Transfer],
            faceSamplesCoefficients: Seq[MoMoCoefficients],
            transferDimensions: Int
           ): VerticesOverFaces = {

    // All vertex matrices are assumed to share this shape. Empty transferData throws.
    val vectorizer = MatrixVectorizer(Transfer.toSurfacePointProperty(transferData.head).pointData.head)

    // Combined linear model to get a mapping from shape coefficient space (dim #shape-coeff) to coefficient space of next model layer (dim #transfer-coeff)
    val shapeSampleCoefficients = faceSamplesCoefficients.map(_.shape)

    val a = LinearRegression.buildMatrixFromColumns(shapeSampleCoefficients)
    // a has one column per sample, so it is usually not square; a pseudo-inverse with cutoff 1e-7
    // is used instead of an inverse.
    val aInv = pinv(a, 1e-7)

    // The parallel map keeps pointId order, so model i belongs to vertex i.
    val models = triangulation.pointIds.par.map { pointId =>
      // Sample k here must correspond to faceSamplesCoefficients(k).
      val vertexTransferMatrices = transferData.map(d => Transfer.toSurfacePointProperty(d)(pointId))

      // A negative count keeps all components, and 0 leaves only the mean.
      val transferModel = if (transferDimensions >= 0) {
        PCModel.apply(vertexTransferMatrices)(vectorizer).reducePrimaryComponents(transferDimensions)
      } else {
        PCModel.apply(vertexTransferMatrices)(vectorizer)
      }

      // These sample coefficients in the reduced model are the regression targets.
      val transferCoefficients = vertexTransferMatrices.map{ m =>
        transferModel.coefficients(m)
      }

      val transformation = LinearRegression(aInv, transferCoefficients)

      (transferModel, transformation)

    }.toIndexedSeq

    new VerticesOverFaces(triangulation, models)
  }
}
