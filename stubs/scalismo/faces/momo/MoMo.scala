// Stand-in for scalismo-faces scalismo.faces.momo.{MoMo, MoMoBasic, MoMoExpress}: a linear morphable model over one
// reference triangulation with named landmarks. Each part is mean + basis * diag(stddev) * coefficients
// (PancakeDLRGP); the expression part is added to the shape. MoMoExpress is a MoMoBasic that adds expressions.
package scalismo.faces.momo

import breeze.linalg.{DenseMatrix, DenseVector}
import scalismo.common.{PointId, UnstructuredPointsDomain}
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{SurfacePointProperty, TriangleMesh3D}
import scalismo.statisticalmodel.DiscreteLowRankGaussianProcess
import scalismo.utils.Random

trait MoMo {
  def referenceMesh: TriangleMesh3D
  def shape: PancakeDLRGP[_3D, UnstructuredPointsDomain[_3D], Point[_3D]]
  def color: PancakeDLRGP[_3D, UnstructuredPointsDomain[_3D], RGB]
  def landmarks: Map[String, PointId]
  def neutralModel: MoMoBasic
  def expressionModel: Option[MoMoExpress]
  def zeroCoefficients: MoMoCoefficients
  def instance(coefficients: MoMoCoefficients): VertexColorMesh3D
  /** Least-squares coefficients of a mesh in correspondence with the reference. */
  def coefficients(mesh: VertexColorMesh3D): MoMoCoefficients

  def mean: VertexColorMesh3D = instance(zeroCoefficients)
  def landmarkPointId(id: String): Option[PointId] = landmarks.get(id)
  def sample()(implicit rnd: Random): VertexColorMesh3D = {
    val z = zeroCoefficients
    instance(MoMoCoefficients(shape.coefficientsDistribution.sample()(rnd), color.coefficientsDistribution.sample()(rnd),
      DenseVector.fill(z.expression.length)(rnd.scalaRandom.nextGaussian())))
  }
  def sample(rnd: Random)(implicit d: DummyImplicit): VertexColorMesh3D = sample()(rnd)

  protected def toMesh(shapeVector: DenseVector[Double], colorVector: DenseVector[Double]): VertexColorMesh3D = {
    val t = referenceMesh.triangulation
    val n = shapeVector.length / 3
    val pts: IndexedSeq[Point[_3D]] = (0 until n).map(i => Point(shapeVector(3 * i), shapeVector(3 * i + 1), shapeVector(3 * i + 2)))
    val cols = (0 until n).map(i => RGBA(colorVector(3 * i), colorVector(3 * i + 1), colorVector(3 * i + 2), 1.0))
    VertexColorMesh3D(TriangleMesh3D(pts, t), SurfacePointProperty(t, cols))
  }
  protected def flatShape(mesh: VertexColorMesh3D): DenseVector[Double] = DenseVector(mesh.shape.points.flatMap(_.toArray).toArray)
  protected def flatColor(mesh: VertexColorMesh3D): DenseVector[Double] =
    DenseVector(mesh.color.pointData.flatMap(c => Array(c.r, c.g, c.b)).toArray)
}

object MoMo {
  def apply(referenceMesh: TriangleMesh3D, shape: PancakeDLRGP[_3D, UnstructuredPointsDomain[_3D], Point[_3D]],
            color: PancakeDLRGP[_3D, UnstructuredPointsDomain[_3D], RGB], landmarks: Map[String, PointId]): MoMo =
    new MoMoBasic(referenceMesh, shape, color, landmarks)
}

/** Model without expressions: an expression coefficient vector is ignored. */
class MoMoBasic(val referenceMesh: TriangleMesh3D,
                val shape: PancakeDLRGP[_3D, UnstructuredPointsDomain[_3D], Point[_3D]],
                val color: PancakeDLRGP[_3D, UnstructuredPointsDomain[_3D], RGB],
                val landmarks: Map[String, PointId]) extends MoMo {
  def neutralModel: MoMoBasic = this
  def expressionModel: Option[MoMoExpress] = None
  def zeroCoefficients: MoMoCoefficients =
    MoMoCoefficients(DenseVector.zeros[Double](shape.rank), DenseVector.zeros[Double](color.rank), DenseVector.zeros[Double](0))
  def instance(c: MoMoCoefficients): VertexColorMesh3D = toMesh(shape.instanceVector(c.shape), color.instanceVector(c.color))
  def coefficients(mesh: VertexColorMesh3D): MoMoCoefficients =
    MoMoCoefficients(shape.coefficients(flatShape(mesh)), color.coefficients(flatColor(mesh)), DenseVector.zeros[Double](0))
  def truncate(shapeComps: Int, colorComps: Int): MoMoBasic =
    new MoMoBasic(referenceMesh, shape.truncate(shapeComps), color.truncate(colorComps), landmarks)
}

class MoMoExpress(referenceMesh: TriangleMesh3D,
                  shape: PancakeDLRGP[_3D, UnstructuredPointsDomain[_3D], Point[_3D]],
                  color: PancakeDLRGP[_3D, UnstructuredPointsDomain[_3D], RGB],
                  val expression: PancakeDLRGP[_3D, UnstructuredPointsDomain[_3D], Vector[_3D]],
                  landmarks: Map[String, PointId]) extends MoMoBasic(referenceMesh, shape, color, landmarks) {
  override def neutralModel: MoMoBasic = new MoMoBasic(referenceMesh, shape, color, landmarks)
  override def expressionModel: Option[MoMoExpress] = Some(this)
  override def zeroCoefficients: MoMoCoefficients = super.zeroCoefficients.copy(expression = DenseVector.zeros[Double](expression.rank))
  override def instance(c: MoMoCoefficients): VertexColorMesh3D =
    toMesh(shape.instanceVector(c.shape) + expression.instanceVector(c.expression), color.instanceVector(c.color))
  /** Shape and expression coefficients are solved jointly. */
  private lazy val joint = {
    val s = shape.gpModel; val e = expression.gpModel
    PancakeDLRGP(DiscreteLowRankGaussianProcess[_3D, UnstructuredPointsDomain[_3D], Point[_3D]](s.domain, s.meanVector + e.meanVector,
      DenseVector.vertcat(s.variance(0 until shape.rank), e.variance(0 until expression.rank)),
      DenseMatrix.horzcat(s.basisMatrix(::, 0 until shape.rank), e.basisMatrix(::, 0 until expression.rank))))
  }
  override def coefficients(mesh: VertexColorMesh3D): MoMoCoefficients = {
    val se = joint.coefficients(flatShape(mesh))
    MoMoCoefficients(se(0 until shape.rank).copy, color.coefficients(flatColor(mesh)), se(shape.rank until se.length).copy)
  }
}
