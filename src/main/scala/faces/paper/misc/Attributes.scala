package faces.paper.misc

import java.io.File

import breeze.linalg.{DenseMatrix, DenseVector}
import scalismo.common.PointId
import scalismo.faces.io.{GravisArrayIO, MoMoIO}
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.mesh.{MeshOperations, VertexColorMesh3D}
import scalismo.faces.momo.{MoMo, MoMoCoefficients}
import scalismo.mesh.SurfacePointProperty

import scala.collection.parallel.mutable.ParArray
import scala.io.Source
import scala.util.Try

object Attributes {

  /**
   * Reads a whitespace-separated table from a fixed path and turns each line after the first into
   * an Attributes record; a bad number or a line with fewer than eleven fields throws.
   */
  def loadAttributes(): IndexedSeq[Attributes] = {
    val fn = new File("/export/faces/data/basel_data/attributes.txt")
    val s = Source.fromFile(fn)

    // skips the header line, one record per following line
    def parse: IndexedSeq[Attributes] = {
      val lines = s.getLines().toIndexedSeq
      val data = lines.slice(1,lines.length)
      for (l <- data) yield {
        // Double spaces and tabs become single spaces before splitting, but three spaces still
        // leave two, so empty fields can appear; an empty height or weight becomes None.
        val fields = l.replace("  "," ").replace("\t"," ").split(" ").map { f => f.stripMargin(' ') }.toIndexedSeq

        val height = if (fields(8).length > 0) Some(fields(8).toDouble) else None
        val weight = if (fields(9).length > 0) Some(fields(9).toDouble) else None

        Attributes(fields(0),fields(1) + "-" + fields(2) + "-" + fields(3), fields(4) + "-" + fields(5) + "-" + fields(6),
        fields(7).toDouble,height,weight, fields(10))
      }
    }

    // parse is a def, so it runs inside the try, and the source is closed even when parsing
    // throws.
    try parse finally s.close()
  }

  /**
   * Fits age as a linear function of model coefficients: each matching scan is masked and
   * projected into the model, and the least-squares weights are returned with the offset as the
   * last entry.
   */
  def scansRegression(attributes: IndexedSeq[Attributes], model: MoMo, scansDir: File, maskList: IndexedSeq[Int]): DenseVector[Double] = {

    def getId(f: File): String = {
      val fields = f.getName.split("_")
      fields(0)
    }

    val attrs = attributes.map { a => a.id -> a }.toMap

    // Uses only files ending in "_l7.msh.gz" whose name prefix before the first underscore has a
    // record, processed in parallel; a failed read or a mesh without colour throws through .get.
    val coeffs: ParArray[(String, MoMoCoefficients)] = scansDir.listFiles
      .filter { _.getName.endsWith("_l7.msh.gz") }
      .filter { f => attrs.contains(getId(f)) }
      .par
      .map { f =>
        val id = getId(f)
        val scan = maskScan(mask(maskList),MSHMeshIO.read(f).get.vertexColorMesh.get)
        val coeff = model.coefficients(scan)
        print(".")
        (id, coeff)
      }

    // one row per scan: all model coefficients followed by a constant 1 for the offset
    def buildMatrix(attrGet: Attributes => Double): (DenseMatrix[Double], DenseVector[Double]) = {
      val n = coeffs.length
      // The column count comes from the first scan, so an empty scan set throws here.
      val m = coeffs(0)._2.shape.length + coeffs(0)._2.color.length + coeffs(0)._2.expression.length

      val A = DenseMatrix.zeros[Double](n, m + 1)
      val b = DenseVector.zeros[Double](n)

      for ((c, idx) <- coeffs.zipWithIndex) {
        A(idx, ::) := DenseVector((c._2.shape.toArray ++ c._2.color.toArray ++ c._2.expression.toArray ++ Array(1.0))).t
        b(idx) = attrGet(attrs(c._1))
      }
      (A, b)
    }

    val d = buildMatrix {_.age}
    println("loaded")
    // With more rows than columns, breeze's backslash gives the least-squares solution.
    d._1 \ d._2
  }

  def maskScan(mask: PointId => Boolean, scan: VertexColorMesh3D): VertexColorMesh3D = {
    val meshOperation = MeshOperations.maskPoints(scan.shape, mask)
    val surfaceProperty = meshOperation.applyToSurfaceProperty(scan.color)
    // Each kept point takes the first colour value sampled for it.
    VertexColorMesh3D(meshOperation.transformedMesh, SurfacePointProperty.sampleSurfaceProperty(surfaceProperty, { x => x.head }))
  }

  /**
   * maskList is indexed by point id; a positive entry keeps the point.
   */
  def mask(maskList: IndexedSeq[Int])(pointId: PointId): Boolean = maskList(pointId.id) > 0

  case class Attributes(id: String, date: String, birth: String, age: Double, height: Option[Double], weight: Option[Double], gender: String)

  def testAgeVec(vec: IndexedSeq[Double], model: MoMo, factor: Double): Try[Unit] = {
    // The vector is cut into shape, colour and expression slices, then scaled and written as one
    // mesh per factor.
    val coeff = MoMoCoefficients(vec.slice(0,50),vec.slice(199,249),vec.slice(398,403))
    val mesh = model.instance(coeff * factor)
    MSHMeshIO.write(mesh,new File("/tmp/mean_age_" + factor + ".msh.gz"))

  }

  def main(args: Array[String]) {

    scalismo.initialize()

    val modelShadows = MoMoIO.read(new File("/home/jdoe/work/gamma-correct-shadow-correct/model/basel_l7_face12_pca_shadow_corrected.h5")).get
    val scansDir = new File("/home/jdoe/work/build-model/2017.1/scans/basel/neutral/bfm/")
    val maskList = Some(new File("/home/jdoe/work/build-model/2017.1/mask/face12_l7_in_bfm_l7.mask"))

    println(modelShadows.shape.rank)
    println(modelShadows.color.rank)
    println(modelShadows.expression.rank)

    val vec = GravisArrayIO.read[Double](new File("age.txt")).get

    // Covers factors 0.0 through 0.4 in steps of 0.1; each write's Try is ignored.
    for (f <- 0.0 until 0.5 by 0.1) {
      testAgeVec(vec,modelShadows,f)
    }

    sys.exit()
  }
}
