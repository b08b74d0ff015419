/*
 * Measures how closely five transfer-data providers (a constant mean, a nearest-neighbour lookup
 * and three linear grid models) reproduce the simulated transfer matrices stored in test files for
 * face model instances. Each provider is built once from precomputed transfer files, asked for the
 * matrices of every test face, and compared per vertex against the stored ones in `compare`. The
 * resulting statistics are written to text files, and the expected, approximated and per-vertex
 * error shadings are rendered to PNGs through the shared `renderImage` setup. Everything runs
 * during object initialisation, so the vals must be set before `defaultAnalysis()` is called at
 * the end.
 */
package faces.apps.prt.experiments.momo

import java.io.{ File, FilenameFilter, PrintWriter }

import breeze.linalg.{ DenseMatrix, InjectNumericOps }
import breeze.numerics.sqrt
import faces.apps.prt.experiments.momo.transfermodelling._
import faces.apps.prt.experiments.{ TestFiles, TestLambertBRDF }
import faces.render.prt._
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.numerics.SH._
import faces.render.prt.render.brdf.{ SHBrdf, TabulatedSHBrdf }
import faces.render.prt.render.shaders.{ Gouraud, UniversalSurfaceSpaceShader }
import faces.render.prt.transfersimulation.{ ObjectToSurfaceSpaceTransfer, Transfer }
import faces.render.prt.utils.{ Interpolators, TangentSpace }
import scalismo.faces.color.{ RGB, RGBA }
import scalismo.faces.io.{ MoMoIO, PixelImageIO }
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.parameters.{ Camera, Pose, RenderParameter }
import scalismo.faces.render.{ PixelShader, TriangleRenderer, ZBuffer }
import scalismo.faces.utils.ResourceManagement
import scalismo.geometry.{ Point, Point2D, Vector, Vector3D, _3D }
import scalismo.mesh.{ BarycentricCoordinates, SurfacePointProperty, TriangleId, TriangleMesh3D }
import scalismo.numerics.ValueInterpolator

/**
 * Analysis and comparsion of transferdata modelling techniques.
 */
object MomoPRTErrorAnalysis extends App {

  //conveniently list files with specific extension
  implicit class FileExt(val file: File) {
    /**
     * Matches the lowercased file name against `extension` exactly as passed, so the extension
     * must be given in lower case.
     */
    def listFiles(extension: String) = {
      file.listFiles(new FilenameFilter {
        override def accept(dir: File, name: String): Boolean = name.toLowerCase.endsWith(extension)
      }).toIndexedSeq
    }
  }

  implicit class IndexedSeqAvg(val indexedSeq: IndexedSeq[Double]) {
    /**
     * An empty sequence gives NaN, because 0.0 / 0 is NaN for doubles.
     */
    def avg: Double = indexedSeq.sum / indexedSeq.length
  }

  val rootFolder = "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/"
  val dataFolder = rootFolder + "momo-analysis/l5/"

  //data used for analysis
  val resultFolder = dataFolder + "error-analysis/"
  val nnFiles = new File(dataFolder + "samples/").listFiles(".transfer")
  /**
   * Sorting by modification time fixes the order in which the grid occlusion matrices are passed
   * to the linear providers below.
   */
  val grid1Files = new File(dataFolder + "grid1/").listFiles(".transfer").sortBy(f => f.lastModified())
  val grid2Files = new File(dataFolder + "grid2/").listFiles(".transfer").sortBy(f => f.lastModified())
  val grid3Files = new File(dataFolder + "grid3/").listFiles(".transfer").sortBy(f => f.lastModified())
  val testFiles = new File(dataFolder + "test/").listFiles(".transfer")
  val meanFile = new File(dataFolder + "mean.transfer")

  //initialize scalismo
  scalismo.initialize()

  /**
   * `.get` throws if the model file cannot be read; only the neutral model is kept for instancing
   * and reference triangulation.
   */
  val momo = MoMoIO.read(new File(rootFolder + TestFiles.momoBFML5)).get.neutralModel

  /**
   * The 5 here is the same order passed to every SH projection and sampling call in this object.
   */
  val bsdf: SHBrdf with SHBrdf.CosineTerm = TabulatedSHBrdf.withCosineTerm(TestLambertBRDF, 40, 5)

  //construct provider
  val constantProvider = new ConstantTransferProvider(momo, MomoTransferIO.load(meanFile).occlusion)
  /**
   * Each sample contributes its model coefficients paired with its occlusion matrices.
   */
  val neighborProvider = new NearestNeighborTransferDataProvider(momo, nnFiles.map(MomoTransferIO.load).map(a => (a.momoCoefficients, a.occlusion)))
  /**
   * Each tuple names the Shape data vector, a component index (0 to 4 here, 0 to 5 for linear3)
   * and a value, 1.0 here and 2.0 for the other two.
   */
  val linear1Provider = new LinearTransferDataProvider(
    momo,
    grid1Files.map(MomoTransferIO.load).map(_.occlusion),
    (0 to 4).map(i => (LinearTransferDataProvider.DataVector.Shape, i, 1.0))
  )
  val linear2Provider = new LinearTransferDataProvider(
    momo,
    grid2Files.map(MomoTransferIO.load).map(_.occlusion),
    (0 to 4).map(i => (LinearTransferDataProvider.DataVector.Shape, i, 2.0))
  )
  val linear3Provider = new LinearTransferDataProvider(
    momo,
    grid3Files.map(MomoTransferIO.load).map(_.occlusion),
    (0 to 5).map(i => (LinearTransferDataProvider.DataVector.Shape, i, 2.0))
  )
  /**
   * Five entries make this a hash map, so providers are processed in no guaranteed order.
   */
  val transferProviders: Map[TransferDataProvider, String] = Map(
    constantProvider -> "constant",
    neighborProvider -> "neighbor",
    linear1Provider -> "linear1",
    linear2Provider -> "linear2",
    linear3Provider -> "linear3"
  )

  /**
   * The 400 samples only serve to estimate extreme values in `compare`; the 1600 samples give a
   * finer projection of the environment map.
   */
  val shSamples = SHProjectionSamples(400, 5)
  val lightSamples = SHProjectionSamples(1600, 5)

  //load environment map
  val environment = new CylindricalEnvironmentMap(
    PixelImageIO.read[RGB](new File(rootFolder + "env01.jpg")).get
  )

  val bright = 2.0 * project(Vector3D.unitZ, 5)
  val shRotation = SHRotation(0.74f, 0.45f, 0)
  /**
   * Each channel gets the same fixed term from direction unitZ, scaled by 2.0, plus that channel
   * of the environment. The sum is then rotated by the same SH rotation.
   */
  val lightR = shRotation * (bright + project(environment.map(c => c.r), lightSamples))
  val lightG = shRotation * (bright + project(environment.map(c => c.g), lightSamples))
  val lightB = shRotation * (bright + project(environment.map(c => c.b), lightSamples))

  case class Error(
      avgNorm: Double,
      maxNorm: Double,
      avgAmbientError: Double,
      avgMaxAmbientError: Double,
      maxMaxAmbientError: Double,
      avgSHAmbientSHDifference: IndexedSeq[Double],
      maxSHAmbientSHDifference: IndexedSeq[Double])

  //compare functions
  def compare(transferExpected: IndexedSeq[DenseMatrix[Double]], transfer: IndexedSeq[DenseMatrix[Double]]): Error = {
    // `zip` stops at the shorter sequence, so any extra vertices on either side are ignored.
    val difference = transferExpected.zip(transfer).map({ case (a, b) => a - b })

    //frobenius norm
    val frobeniusNorm = difference.map(m => sqrt(m.valuesIterator.map(a => a * a).sum))
    // With no vertices `max` throws and `avg` returns NaN.
    val maxNorm = frobeniusNorm.max
    val avgNorm = frobeniusNorm.avg

    // Column 0 of each vertex's difference matrix is treated as the ambient part.
    val ambientSHDifference = difference.map(_(::, 0))

    //compute abs maximal value of function represented by sh coefficent vector
    val ambientSHDifferenceSHMaxima = ambientSHDifference.map(sh => shSamples.samples.map(_.sh.dot(sh)).maxBy(math.abs))
    val avgAmbientSHDifference = ambientSHDifference.map(vec => math.abs(vec(0))).avg
    // Picked by absolute value but kept signed, so this field can be negative.
    val maxAmbientSHDifferenceSHMaxima = ambientSHDifferenceSHMaxima.maxBy(math.abs)
    val avgAmbientSHDifferenceSHMaxima = ambientSHDifferenceSHMaxima.map(math.abs).avg

    Error(
      avgNorm,
      maxNorm,
      avgAmbientSHDifference,
      avgAmbientSHDifferenceSHMaxima,
      maxAmbientSHDifferenceSHMaxima,
      ambientSHDifference.map(vec => math.abs(vec(0))),
      ambientSHDifferenceSHMaxima.map(math.abs)
    )
  }

  def renderError(mesh: VertexColorMesh3D, error: IndexedSeq[Double]) = {
    val shape = mesh.shape
    // Per-vertex errors are interpolated across each triangle with barycentric weights.
    val property = SurfacePointProperty(shape.triangulation, error)(ValueInterpolator.doubleInterpolator)
    val errorShader = new PixelShader[RGBA] {
      override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
        // The pixel grey level is White scaled by the interpolated error, so an error of 0.5 gives
        // mid-grey.
        RGBA(RGB.White * property(triangleId, worldBCC))
      }
    }
    renderImage(shape, errorShader)
  }

  //render image with transferdata
  def renderRGBImage(mesh: VertexColorMesh3D, transferData: IndexedSeq[DenseMatrix[Double]]) = {
    val shape = mesh.shape
    val color = mesh.color
    // Every vertex frame is the 3×3 identity, so surface space coincides with object space, and
    // the object-space transfer is used unchanged.
    val transfer = ObjectToSurfaceSpaceTransfer.forTangentSpace(
      Transfer(momo.referenceMesh.triangulation, transferData),
      TangentSpace(shape.triangulation, shape.vertexNormals.mapPoints(_ => DenseMatrix.eye[Double](3))(Interpolators.DenseMatrixInterpolator).pointData)
    )
    // The shared BRDF is scaled per vertex by that vertex's colour channel, giving one BRDF per
    // vertex and channel.
    val bsdfR = color.map(RGB => bsdf.map(x => x * RGB.r))
    val bsdfG = color.map(RGB => bsdf.map(x => x * RGB.g))
    val bsdfB = color.map(RGB => bsdf.map(x => x * RGB.b))

    //adapt constant interpolator
    implicit val bsdfint = new Interpolators.ConstantInterpolator[SHBrdf with SHBrdf.CosineTerm]()

    // The surface-space shader combines transfer, lights and per-vertex BRDFs, and the Gouraud
    // extension binds it to the mesh triangulation.
    val rgbShader = Gouraud.GouraudExtension(
      UniversalSurfaceSpaceShader(
        transfer,
        (lightR, lightG, lightB),
        (bsdfR, bsdfG, bsdfB),
        shape.vertexNormals,
        shape.vertexNormals.mapPoints(_ => DenseMatrix.eye[Double](3))(Interpolators.DenseMatrixInterpolator)
      )
    ).asGouraud(shape.triangulation)

    renderImage(shape, rgbShader)
  }

  def renderImage(mesh: TriangleMesh3D, pixelShader: PixelShader[RGBA]) = {
    val (w, h) = (512, 512)
    // The face sits 1000 units along negative z from the camera, with small rotations set in the
    // pose.
    val pose = Pose(1, -Vector3D.unitZ * 1000, 0, -0.64f, 0.03f)
    // A perspective camera with focal length 50, a 24 × 24 sensor and clipping between 10 and
    // 1000000.
    val camera = Camera(50f, Point2D(0, 0), Vector(24, 24), 10f, 1000000f, orthographic = false)
    val param = RenderParameter.default.copy(pose = pose, camera = camera).fitToImageSize(w, h)
    // Pixels not covered by the mesh stay black.
    TriangleRenderer.renderMesh(mesh, param.pointShader, pixelShader, ZBuffer[RGBA](w, h, RGBA.Black))
  }

  //run full error analysis and save results to results folder
  def defaultAnalysis(): Unit = {
    //iterate test data
    testFiles.foreach(testFile => {
      // Each test file supplies both the face coefficients and the expected occlusion matrices.
      val testData = MomoTransferIO.load(testFile)
      val mesh = momo.instance(testData.momoCoefficients)
      val fileNamePrefix = resultFolder + testFile.getName.replace(".transfer", "") + "/"
      val fileNameDir = new File(fileNamePrefix)
      // `mkdir` creates only the last directory, so `resultFolder` must already exist.
      if (!fileNameDir.exists()) fileNameDir.mkdir()
      PixelImageIO.write(renderRGBImage(mesh, testData.occlusion).toImage, new File(fileNamePrefix + "_expected.png"))
      transferProviders.foreach({
        case (provider, providerName) =>
          // Each provider maps the same coefficients to per-vertex transfer matrices, which are
          // compared against the stored ones.
          val transfer = provider(testData.momoCoefficients).pointData
          val expected = testData.occlusion
          val error = compare(expected, transfer)
          val providerPrefix = fileNamePrefix + providerName + "_"
          // The prefix already ends in "_", so for "linear1" the file is named
          // "linear1__errors.txt". `using` closes the writer after the block.
          ResourceManagement.using(new PrintWriter(providerPrefix + "_errors.txt")) { w =>
            w.println("Avg. Norm: " + error.avgNorm)
            w.println("Max. Norm: " + error.maxNorm)
            w.println("Avg. Ambient Error: " + error.avgAmbientError)
            w.println("Avg. Max. Ambient Error: " + error.avgMaxAmbientError)
            w.println("Max. Max. Ambient Error: " + error.maxMaxAmbientError)
          }
          PixelImageIO.write(renderRGBImage(mesh, transfer).toImage, new File(providerPrefix + "approximated.png"))
          // Two error images per provider: the magnitude of the constant ambient coefficient, and
          // the largest sampled magnitude of the ambient SH function.
          PixelImageIO.write(renderError(mesh, error.avgSHAmbientSHDifference).toImage, new File(providerPrefix + "avg-sh-error.png"))
          PixelImageIO.write(renderError(mesh, error.maxSHAmbientSHDifference).toImage, new File(providerPrefix + "max-sh-error.png"))
      })
    })
  }
  // Runs as part of the `App` body, after all of the fields above have been initialised.
  defaultAnalysis()

}
