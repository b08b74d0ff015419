/*
 * Saves a linear transfer model to an HDF5 file and reads it back. The file holds the model's
 * header integers, the shared triangulation, the coefficient selector and, for each colour
 * channel, one float matrix per point. Saving writes these parts in that order, and reading
 * fetches them in the same order. Both directions run inside Try and call .get on each step, so
 * the first failing step ends the whole call as a Failure.
 */
package faces.paper.model

import java.io.{File, IOException}

import breeze.linalg.DenseMatrix
import faces.render.prt
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.CoefficientSelector.{MaskSelector, RangeSelector}
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.{CoefficientSelector, LinearTransferModel}
import faces.render.prt.utils.Interpolators.DenseMatrixInterpolator
import scalismo.common.PointId
import scalismo.faces.utils.ResourceManagement
import scalismo.io.{HDF5File, HDF5Utils, NDArray}
import scalismo.mesh.{SurfacePointProperty, TriangleCell, TriangleList}

import scala.util.Try

/**
 * Linear transfer models as HDF5 files. Layout:
 *  - `/transferModel/{isSingleBounce,shComponentsIn,shComponentsOut}`: int scalars;
 *  - `/transferModel/triangulation/triangulation`: int [3 * triangles], the point ids of each triangle;
 *  - `/transferModel/coefficientSelector/range/{shape,color,expression,bias}`: int scalars, or
 *    `/transferModel/coefficientSelector/mask/{shape,color,expression}`: int [n] (0/1), with `mask/bias`: int scalar;
 *  - `/transferModel/c/model` (grey) or `/transferModel/{r,g,b}/model`: float [points, rows, cols], one matrix per point
 *    (rows = shComponentsOut * shComponentsIn), each stored column by column. Old layout: float [points, rows * cols]
 *    with int scalars `rows` and `cols` beside `model`.
 */
object LinearTransferModelIO {

  /**
   * Before anything is written, every channel is checked: all matrices must have the shape of the
   * first one, and their row count must be shComponentsOut * shComponentsIn (9 out and 9 in give
   * 81 rows). If a channel has no matrices, head throws, and the call returns a Failure.
   */
  def saveTransferModel(tm: LinearTransferModel, file: File): Try[Unit] = Try {
    // check validity of model to save
    require(
      tm.transferModelProperty.forAllChannels({ p =>
        val mats = p.pointData
        val shape = (mats.head.rows, mats.head.cols)
        mats.forall(m => (m.rows, m.cols) == shape) && shape._1 == tm.shComponentsOut * tm.shComponentsIn
      }),
      "Invalid transfer model. Matrix shapes are not consistent.")

    // Creates any missing parent folders so the HDF5 file can be created at a path whose folder
    // does not exist yet.
    file.getAbsoluteFile.getParentFile.mkdirs()

    ResourceManagement.using(HDF5Utils.createFile(file).get) { h5file =>
      h5file.createGroup("/transferModel").get
      // isSingleBounce is a Boolean and is stored as 1 or 0 through the implicit bool2Int.
      h5file.writeInt("/transferModel/isSingleBounce", tm.isSingleBounce).get
      h5file.writeInt("/transferModel/shComponentsIn", tm.shComponentsIn).get
      h5file.writeInt("/transferModel/shComponentsOut", tm.shComponentsOut).get
      // Only the first channel's triangulation is written, and readTransferModel attaches it to
      // every channel.
      writeTriangulation(tm.transferModelProperty.firstChannel.triangulation, h5file, "/transferModel/triangulation").get
      writeCoefficientSelector(tm.coefficientSelector, h5file, "/transferModel/coefficientSelector").get

      tm.transferModelProperty match {
        case prt.Monochrome(c) =>
          writeMatrices(c.pointData, h5file, "/transferModel/c").get
        case prt.RGBTuple((r, g, b)) =>
          writeMatrices(r.pointData, h5file, "/transferModel/r").get
          writeMatrices(g.pointData, h5file, "/transferModel/g").get
          writeMatrices(b.pointData, h5file, "/transferModel/b").get
      }
    }
  }

  def readTransferModel(file: File): Try[LinearTransferModel] = Try {
    ResourceManagement.using(HDF5Utils.openFileForReading(file).get) { h5file =>
      val singleBounce = h5file.readInt("/transferModel/isSingleBounce").get
      val shComponentsIn = h5file.readInt("/transferModel/shComponentsIn").get
      val shComponentsOut = h5file.readInt("/transferModel/shComponentsOut").get

      val triangulation = readTriangulation(h5file, "/transferModel/triangulation").get
      val coefficientSelector = readCoefficientSelector(h5file, "/transferModel/coefficientSelector").get

      // The grey layout is checked first, so a file that has both c and r/g/b is read as
      // monochrome.
      val mono = h5file.exists("transferModel/c")
      val rgb = h5file.exists("transferModel/r") && h5file.exists("transferModel/g") && h5file.exists("transferModel/b")

      val model = if (mono) {
        val c = readMatrices(h5file, "/transferModel/c").get
        prt.Monochrome(c)
      } else if (rgb) {
        val r = readMatrices(h5file, "/transferModel/r").get
        val g = readMatrices(h5file, "/transferModel/g").get
        val b = readMatrices(h5file, "/transferModel/b").get
        prt.RGBTuple(r, g, b)
      } else throw new IOException("Invalid transfer file format.")

      // Each channel's per-point matrices become a surface property on the shared triangulation,
      // interpolated with DenseMatrixInterpolator.
      val modelSpp = model.mapChannels[SurfacePointProperty[DenseMatrix[Double]]](t =>
        new SurfacePointProperty[DenseMatrix[Double]](triangulation, t)(DenseMatrixInterpolator)
      )
      // The constructor takes shComponentsOut before shComponentsIn, and only a stored 1 counts as
      // single bounce.
      new LinearTransferModel(modelSpp, coefficientSelector, shComponentsOut, shComponentsIn, singleBounce == 1)
    }
  }

  // writes a triangle list to the given file
  private def writeTriangulation(triangleList: TriangleList, h5file: HDF5File, path: String): Try[Unit] = {
    // Triangle k's three point ids land at indices 3k, 3k+1 and 3k+2.
    h5file.writeArray(s"$path/triangulation",
      triangleList.triangles.flatMap(_.pointIds).map(_.id).toArray
    )
  }

  // reads a triangulation from the given file
  private def readTriangulation(h5file: HDF5File, path: String): Try[TriangleList] = {
    // If the array length is not a multiple of 3, the short last group fails the pattern match,
    // and the result is a Failure.
    h5file.readArray[Int](s"$path/triangulation")
      .map(_.grouped(3).map { case Array(a, b, c) => TriangleCell(PointId(a), PointId(b), PointId(c)) })
      .map(_.toIndexedSeq)
      .map(c => TriangleList(c))
  }

  def writeMatrices(matrices: Seq[DenseMatrix[Double]], h5file: HDF5File, path: String): Try[Unit] = Try {
    // Each matrix is flattened with toArray and narrowed to Float. For example, 2 points with 4x3
    // matrices give 24 values and dims (2, 4, 3). Every matrix is assumed to have the first one's
    // shape.
    val data = matrices.flatMap(m => m.toArray).map(_.toFloat).toArray
    val dims = IndexedSeq(matrices.length, matrices.head.rows, matrices.head.cols)
    val ndArray = NDArray[Float](dims.map(_.toLong), data)
    h5file.writeNDArray(s"$path/model", ndArray).get
  }

  def readMatrices(h5file: HDF5File, path: String): Try[IndexedSeq[DenseMatrix[Double]]] = Try {
    val array = h5file.readNDArray[Float](s"$path/model").get
    // The number of dimensions picks the layout: two means the old layout with separate rows and
    // cols scalars, three means the current one. Any other count raises a MatchError, which Try
    // returns as a Failure.
    array.dims.map(_.toInt) match {
      // fixed rows / cols matrix format (old format version)
      case IndexedSeq(_, elements) =>
        val rows = h5file.readInt(s"$path/rows").get
        val cols = h5file.readInt(s"$path/cols").get
        val toMatrix = (d: Array[Double]) => new DenseMatrix[Double](rows, cols, d)
        // Each row of the old array must hold exactly one rows x cols matrix.
        assert(elements == rows * cols, "Fount invalid transfer matrix dimensions.")
        // The flat data is cut into one slice per point, and each slice fills a matrix column by
        // column, the same order writeMatrices stores.
        array.data.map(_.toDouble).grouped(elements).map(toMatrix).toIndexedSeq
      // new format with rectangular matrices, rows and cols stored in the array dimensions
      case IndexedSeq(_, rows, cols) =>
        val toMatrix = (d: Array[Double]) => new DenseMatrix[Double](rows, cols, d)
        array.data.map(_.toDouble).grouped(rows * cols).map(toMatrix).toIndexedSeq
    }
  }

  /**
   * A RangeSelector is stored as four counts. Any other selector is turned into a mask selector,
   * and its Boolean masks are stored as 1/0 arrays.
   */
  def writeCoefficientSelector(coefficientSelector: CoefficientSelector, h5file: HDF5File, path: String): Try[Unit] = Try {
    coefficientSelector match {
      case r: RangeSelector =>
        h5file.writeInt(s"$path/range/shape", r.shapeCount).get
        h5file.writeInt(s"$path/range/color", r.colorCount).get
        h5file.writeInt(s"$path/range/expression", r.expressionCount).get
        h5file.writeInt(s"$path/range/bias", r.affineBias).get
      case coefficientSelector =>
        val m = coefficientSelector.toMaskSelector
        h5file.writeArray(s"$path/mask/shape", m.shapeMask.map(m => if (m) 1 else 0).toArray).get
        h5file.writeArray(s"$path/mask/color", m.colorMask.map(m => if (m) 1 else 0).toArray).get
        h5file.writeArray(s"$path/mask/expression", m.expressionMask.map(m => if (m) 1 else 0).toArray).get
        h5file.writeInt(s"$path/mask/bias", m.affineBias).get
    }
  }

  /**
   * The range group is looked for before the mask group. When reading masks, any nonzero entry
   * counts as selected.
   */
  def readCoefficientSelector(h5file: HDF5File, path: String) = Try {
    // range type coefficient selector
    if (h5file.exists(s"$path/range/")) {
      val shapeCount = h5file.readInt(s"$path/range/shape").get
      val colorCount = h5file.readInt(s"$path/range/color").get
      val expressionCount = h5file.readInt(s"$path/range/expression").get
      val affineBias = h5file.readInt(s"$path/range/bias").get
      RangeSelector(shapeCount, colorCount, expressionCount, affineBias)
    }
    else if (h5file.exists(s"$path/mask/")) {
      val shapeMask = h5file.readArray[Int](s"$path/mask/shape").get
      val colorMask = h5file.readArray[Int](s"$path/mask/color").get
      val expressionMask = h5file.readArray[Int](s"$path/mask/expression").get
      val affineBias = h5file.readInt(s"$path/mask/bias").get
      MaskSelector(shapeMask.map(i => if (i != 0) true else false).toIndexedSeq,
        colorMask.map(i => if (i != 0) true else false).toIndexedSeq,
        expressionMask.map(i => if (i != 0) true else false).toIndexedSeq,
        affineBias)
    } else throw new IOException("Coefficient selector could not be read.")
  }

  // flags are stored as integers in the HDF5 file
  implicit private def int2Bool(i: Int): Boolean = i != 0

  /**
   * This makes Booleans such as isSingleBounce usable wherever writeInt expects an Int.
   */
  implicit private def bool2Int(b: Boolean): Int = if (b) 1 else 0

}
