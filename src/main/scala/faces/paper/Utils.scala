/*
 * Helpers for building and visualizing face-model experiments, grouped into four objects. VisUtils
 * turns per-point surface values into colors or booleans, and mirrors them across the x = 0 plane
 * by matching each vertex to the mesh point closest to its mirrored position. DataUtils loads
 * scans and render parameters from fixed files and projects a scan onto a model's coefficients.
 * ParameterUtils pads coefficient vectors to a model's dimensions and swaps them into render
 * parameters. ShapeSampling generates shape and expression coefficients on an axis grid, at random
 * axes, at random corners of a ±2 cube, or from the model's distribution.
 */
package faces.paper

import breeze.linalg.{DenseMatrix, DenseVector, diag}
import faces.render.prt.utils.Interpolators
import scalismo.common.PointWithId
import java.io.File
import java.net.URI

import faces.paper.figures.old.VaryPC.changePCShape
import scalismo.faces.color.RGBA
import scalismo.faces.io.RenderParameterIO
import scalismo.faces.parameters._
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.mesh.VertexColorMesh3D
import breeze.linalg.{DenseVector => BDV}
import scalismo.faces.momo.{MoMo, MoMoBasic, MoMoCoefficients}
import scalismo.geometry._
import scalismo.mesh.{SurfacePointProperty, TriangleMesh3D}
import scalismo.numerics.ValueInterpolator
import scalismo.utils.Random

import scala.collection.immutable.NumericRange

object VisUtils {

  /** darkens c in a ring of the xy plane: 4.5 < r < 8.5, darkest at r=6.5 */
  def shadeCircle(v: Vector[_3D], c: RGBA): RGBA = {
    val r = Vector(v.x, v.y).norm
    // Inside (6.5, 8.5) the factor rises from 0 to 1, so r = 7.5 gives 0.5. Inside (4.5, 6.5) it
    // falls back, so r = 5.5 gives 0.5. The bounds are strict, so r exactly 4.5, 6.5 or 8.5
    // returns c unchanged.
    if (r < 8.5 && r > 6.5) {
      (c.toRGB * ((r - 6.5) / 2.0)).toRGBA
    } else if (r < 6.5 && r > 4.5) {
      (c.toRGB * ((6.5 - r) / 2.0)).toRGBA
    } else {
      c
    }
  }

  /** fill occlusion value for visualization */
  def fill(v: Option[Double]): RGBA = {
    if (v.isDefined) RGBA(v.get) else RGBA.BlackTransparent
  }

  /** maps some optional value to an rgba value, using the given mapping
    * function. If there is no value, return default */
  def fillMap[A,B](mapper: A => B, default: B)(v: Option[A]): B = {
    if (v.isDefined) mapper(v.get) else default
  }

  def transferDiagonalEntries(mesh: VertexColorMesh3D, transfer: SurfacePointProperty[DenseMatrix[Double]]): SurfacePointProperty[DenseVector[Double]] = {
    def occlusionValue(m: DenseMatrix[Double]): DenseVector[Double] = {
      diag(m) // diagonal value
    }
    // The matrix diagonal at each point becomes a vector, and values between points are blended
    // with the dense-vector interpolator.
    transfer.mapPoints(occlusionValue)(Interpolators.DenseVectorInterpolator)
  }

  val booleanInterp = new ValueInterpolator[Boolean] {
    // There is no blending for booleans: the nearer endpoint wins. l = 0.5 exactly yields obj2.
    override def blend(obj1: Boolean, obj2: Boolean, l: Double): Boolean = {
      if (l > 0.5) obj1 else obj2
    }
  }

  def thresholdProperty(property: SurfacePointProperty[Double], thresh: Double): SurfacePointProperty[Boolean] = {
    // Supplies the boolean interpolator that mapPoints needs implicitly for its Boolean result.
    // The comparison is strict, so a value equal to thresh maps to false.
    implicit val intp = booleanInterp
    property.mapPoints(_ > thresh)
  }

  def transformCorrespondence(mesh: TriangleMesh3D, transform: Point[_3D] => Point[_3D]): IndexedSeq[PointWithId[_3D]] = {
    // The result is in point-id order, so entry i holds the mesh point nearest to the transformed
    // position of vertex i.
    mesh.triangulation.pointIds.map {
      id =>
        val pos = mesh.position.atPoint(id)
        val mirrored = transform(pos)
        mesh.pointSet.findClosestPoint(mirrored)
    }
  }

  def transformProperty[A](property: SurfacePointProperty[A], transformedIds: IndexedSeq[PointWithId[_3D]])(implicit int: ValueInterpolator[A]): SurfacePointProperty[A] = {
    // Entry i pulls the value stored at the point matched to vertex i, which moves the property
    // along the correspondence.
    val data = transformedIds.map( ptWid => property.atPoint(ptWid.id) )
    new SurfacePointProperty[A](property.triangulation, data)
  }

  def symmetrizePropertyY[A](mesh: TriangleMesh3D,
                            property: SurfacePointProperty[A],
                            joiner: (A, A) => A)
                           (implicit int: ValueInterpolator[A]): SurfacePointProperty[A] = {
    // The property is indexed by the mesh's point ids, so both must share the same triangulation.
    require(mesh.triangulation == property.triangulation)

    val mirroredPoints = transformCorrespondence(mesh, p => Point(-p.x, p.y, p.z) )
    val mirroredProperty = transformProperty(property, mirroredPoints)

    val joinedProperty = mesh.triangulation.pointIds.map {
      // The joiner sees the original and the mirrored value at each vertex. An averaging joiner,
      // for example, makes the left and right sides equal.
      id => joiner(property.atPoint(id), mirroredProperty.atPoint(id))
    }
    new SurfacePointProperty[A](mesh.triangulation, joinedProperty)
  }
}

object DataUtils {
  def scanOfManWithAging(model: MoMo, d: Int, modelType: String, level: String): MoMoCoefficients = {
    // Each .get throws if the file can't be read or the mesh has no vertex colors.
    val meshMSH = MSHMeshIO.read(new File(s"/export/faces/model/model2012.2/scans/$modelType/00373_20080405_04323_neutral_$level.msh.gz")).get
    val mesh = meshMSH.vertexColorMesh.get
    val momoCoeff: MoMoCoefficients = model.coefficients(mesh)
    // Only the first d shape and color coefficients of the model projection are kept.
    MoMoCoefficients(momoCoeff.shape.slice(0, d).toArray.toIndexedSeq, momoCoeff.color.slice(0, d).toArray.toIndexedSeq)
  }

  def extremeIlluminations(): IndexedSeq[RenderParameter] = {
    val extremeIlluminationFn = IndexedSeq(new File("/home/jdoe01/DriveBox/DriveBox/PhD/paper/prt/images/differenceLocalGlobalIllumination/face_43797.rps"))
    // .get throws on any file that fails to parse.
    extremeIlluminationFn.map(f => RenderParameterIO.read(f).get)
  }

  def boolToDouble(b: Boolean): Double = {
    if (b) 1.0 else 0.0
  }

}

object ParameterUtils {
  def padCoeff(inst1: MoMoCoefficients, shp: Int, col: Int, expr: Int): MoMoCoefficients = {
    // padTo appends zeros up to the requested length. A vector that is already longer is left as
    // it is, so a 50-entry shape with shp = 80 gains 30 zeros.
    MoMoCoefficients(
      inst1.shape.padTo(shp, 0.0).toArray.toIndexedSeq,
      inst1.color.padTo(col, 0.0).toArray.toIndexedSeq,
      inst1.expression.padTo(expr, 0.0).toArray.toIndexedSeq
    )
  }
  // Sampled coefficients may not have the same dimension as the model that is to be used.
  // In case they have not, pad them with the given value.
  def padSeq[A: scala.reflect.ClassTag](shl: IndexedSeq[A], value: A, to: Int): IndexedSeq[A] = {
    // Array.fill with a negative count yields an empty array, so a sequence longer than `to` comes
    // back unchanged.
    shl ++ Array.fill(to - shl.length)(value).toIndexedSeq
  }

  /**
   * Replaces only the model instance of default, with an empty model URI, and keeps camera,
   * lighting and the other settings.
   */
  def makeDefaultParam(default: RenderParameter, instanceCoeffs: MoMoCoefficients): RenderParameter = default.withMoMo(MoMoInstance(instanceCoeffs.shape.toArray.toIndexedSeq, instanceCoeffs.color.toArray.toIndexedSeq, instanceCoeffs.expression.toArray.toIndexedSeq, new URI("")))

  def fillToWith(c: Array[Double], n: Int , withValue: Double): BDV[Double] = {
    // As in padSeq, d is negative when c is longer than n, and then no values are appended.
    val d = n - c.length
    val s = Array.fill(d)(withValue)
    new BDV(c ++ s)

  }

  def extractCoeff(param: RenderParameter): MoMoCoefficients = {
    param.momo.coefficients
  }

  def insertCoeff(param: RenderParameter, coeff: MoMoCoefficients): RenderParameter = {
    param.withMoMo(MoMoInstance(coeff.shape.toArray.toIndexedSeq, coeff.color.toArray.toIndexedSeq, coeff.expression.toArray.toIndexedSeq, new URI("")))
  }
}
object ShapeSampling {

  // Axis
  // values of range on axis d, rest as in baseInstance
  def generateShapeDataAxisGrid(baseInstance: MoMoCoefficients, range: NumericRange[Double], d: Int): IndexedSeq[MoMoCoefficients] = {
    // Gives one coefficient set per value in range, and the range order is kept.
    range.map{ v =>
      changePCShape(d, v, baseInstance)//change PC on axis d
    }
  }

  // Random axis and value
  // Choose random axis [0, maxDimension)
  // Choose random value from possibleValues
  def generateShapeDataRandomAxisAndValue(baseInstance: MoMoCoefficients, maxDimension: Int, nMutations: Int)(implicit random: Random): MoMoCoefficients = {
    // Stepping by 4.0 from -2.0 yields only -2.0 and 2.0.
    val possibleValues = (-2.0 to 2.0 by 4.0).toIndexedSeq
    var coeff = baseInstance
    // Each mutation draws an axis in [0, maxDimension) and a sign independently, applying each
    // change to the previous result. nMutations = 0 returns baseInstance.
    for (i <- 0 until nMutations) {
      val d = random.rng.scalaRandom.nextInt(maxDimension)
      val v = random.rng.scalaRandom.nextInt(possibleValues.length)
      coeff = changePCShape(d, possibleValues(v), coeff)
    }
    coeff
  }

  def generateRandomOnCube(maxD: Int)(implicit rnd: Random): IndexedSeq[Boolean] = {
    // True when nextFloat is at least 0.5, so each entry is about evenly likely to be either
    // value.
    def corner:Boolean = if(rnd.rng.scalaRandom.nextFloat() < 0.5) false else true
    for (i <-0 until maxD) yield {
      corner
    }

  }
  //Corners
  def generateShapeDataRandomOnCube(baseInstance: MoMoCoefficients)(implicit rnd: Random): IndexedSeq[MoMoCoefficients] = {
    val maxD = baseInstance.shape.length
    val cube = generateRandomOnCube(maxD)
    val shape = cube.map(el => if(el) 2.0 else -2.0)
    val shapeInv = cube.map(el => if(el) -2.0 else 2.0)
    // Returns a cube corner and its opposite corner, so the two shapes sum to zero. For example,
    // cube (true, false) gives (2, -2) and (-2, 2). Color and expression are kept.
    IndexedSeq(baseInstance.copy(shape = BDV(shape.toArray)), baseInstance.copy(shape = BDV(shapeInv.toArray)))
  }
  def generateShapeExpressionDataRandomOnCube(baseInstance: MoMoCoefficients)(implicit rnd: Random): IndexedSeq[MoMoCoefficients] = {
    val a = baseInstance.shape.length
    val b = baseInstance.expression.length
    val maxd = a+b
    // A single joint corner covers both blocks: the first a entries become shape, and the
    // remaining b become expression.
    val cubeBoth = generateRandomOnCube(maxd).toArray
    val both = cubeBoth.map(el => if(el) 2.0 else -2.0)
    val bothInv = cubeBoth.map(el => if(el) -2.0 else 2.0)

    IndexedSeq(baseInstance.copy(shape = BDV(both.slice(0,a)), expression = BDV(both.slice(a,a+b))), baseInstance.copy(shape = BDV(bothInv.slice(0,a)), expression = BDV(bothInv.slice(a,a+b))))
  }

  // Random
  def generateShapeDataRandom(model: MoMoBasic, baseInstance: MoMoCoefficients)(implicit rnd: Random): MoMoCoefficients = {
    val sd = model.shape.coefficientsDistribution
    val shapeSample = sd.sample(rnd)
    // The full model sample is truncated to the base instance's shape length. Color and expression
    // are copied from the base instance.
    MoMoCoefficients(shapeSample.slice(0, baseInstance.shape.length), baseInstance.color, baseInstance.expression)
  }
  def opposite(coeff: MoMoCoefficients): MoMoCoefficients = {
    // Negates shape and expression but leaves color unchanged.
    MoMoCoefficients(-coeff.shape, coeff.color, -coeff.expression)
  }
  def generateShapeDataRandomOpposing(model: MoMoBasic, baseInstance: MoMoCoefficients)(implicit rnd: Random): IndexedSeq[MoMoCoefficients] = {
    val sd = model.shape.coefficientsDistribution
    val shapeSample = sd.sample(rnd)
    val coeff = MoMoCoefficients(shapeSample.slice(0, baseInstance.shape.length), baseInstance.color, baseInstance.expression)
    // Pairs the sample with its mirror about the mean, so the two shapes sum to zero.
    IndexedSeq(coeff, opposite(coeff))
  }
}
