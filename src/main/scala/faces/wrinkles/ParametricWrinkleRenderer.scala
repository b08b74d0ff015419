package faces.wrinkles

import java.io.File

import faces.paper.utils.RGBsRGBConversion.{PixelImageRGBExtension, RGBAExtension}
import scalismo.geometry._
import scalismo.faces.parameters._
import scalismo.common._
import scalismo.faces.color.{ColorSpaceOperations, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.image.BufferedImageConverter.ConverterDouble
import scalismo.faces.io.PixelImageIO
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.momo.MoMo
import scalismo.utils.Memoize
import scalismo.faces.mesh.{ColorNormalMesh3D, MeshOperations, TextureMappedProperty, VertexColorMesh3D}
import scalismo.faces.render.{PointShader, TriangleRenderer, ZBuffer}
import scalismo.mesh.{MeshSurfaceProperty, TriangleMesh3D}

/**
  * Correspondence of renderParameters to a reference
  * @param point Position on the reference mesh specified by this correspondence
  */
case class Correspondence(point: Point[_3D])

object Correspondence {

  /**
    * Generate a correspondence mapping (identity function) of the reference mesh
    * @param reference Reference mesh
    * @return A vertex color property generating for each point its position
    */
  def correspondenceProperty(reference: TriangleMesh3D): MeshSurfaceProperty[Correspondence] = {
    // Identity mapping: each surface point carries its own reference position.
    reference.position.map(x => Correspondence(x))
  }

  /**
   * All coordinates are -infinity, so this marks pixels that no triangle covered. A wrinkle pixel
   * there still yields a point at this position.
   */
  val none = Correspondence(Point(Double.NegativeInfinity, Double.NegativeInfinity, Double.NegativeInfinity))
}

/**
  * Parametric description of wrinkles, used by [[ParametricWrinkleMeshRenderer]] for direct rendering.
  * @param wrinkles Array of wrinkles to render
  * @param renderParameter Additional parameters for other face attributes (MoMo parameters, camera, illumination, image size, Pixel-shader)
  */
case class WrinkleParameter (wrinkles: IndexedSeq[Wrinkle],
                             renderParameter: RenderParameter)

object WrinkleParameter {
  def apply(wrinkleMap: TextureMappedProperty[Double],
            correspondence: TextureMappedProperty[Correspondence],
            renderParameter: RenderParameter,
            defaultWidth: Double, defaultDepth: Double): WrinkleParameter = {

    WrinkleParameter(Wrinkle.fromTextureMappedProperty(wrinkleMap, correspondence, defaultWidth, defaultDepth), renderParameter)
  }
}

/**
  * Wrinkle parameters used for instantiation of a specific wrinkle profile.
  *  @param position Correspondence to a reference point
  *  @param width Width of the wrinkle
  *  @param depth Depth of the wrinkle
  */
case class WrinklePointParameter (position: Correspondence,
                                width: Double,
                                depth: Double)

/**
  * Parametric description of a wrinkle
  * @param positions Top points of a 2d curve describing the wrinkle profile
  */
case class Wrinkle (positions: IndexedSeq[WrinklePointParameter])

object Wrinkle {
  /**
   * Maps each distinct nonzero pixel value to a wrinkle index in first-seen order, with 0 as
   * background. Example: values 0, 0.5, 0.2, 0.5 give {0.5 -> 0, 0.2 -> 1}.
   */
  private def uniqueValuesFromImage(image: PixelImage[Double]): Map[Double, Int] = {
    image.values.toArray
      .filter(v => v != 0.0)
      .distinct.toIndexedSeq
      .zipWithIndex.toMap
  }

  def fromTextureMappedProperty(
                         wrinkleMap: TextureMappedProperty[Double],
                         correspondence: TextureMappedProperty[Correspondence],
                         defaultWidth: Double, defaultDepth: Double
                       ): IndexedSeq[Wrinkle] = {
    fromImageWithPosition(wrinkleMap.texture, correspondence.texture, defaultWidth, defaultDepth)
  }

  def extractFromImage(
                      targetWrinkleImage: PixelImage[Double],
                      pointShader: PointShader,
                      imageSize: ImageSize,
                      mesh: TriangleMesh3D,
                      referenceMesh: MeshSurfaceProperty[Correspondence],
                      defaultWidth: Double, defaultDepth: Double
                      ): IndexedSeq[Wrinkle] = {
    // The rendered correspondence image is paired pixel by pixel with the wrinkle image, so both
    // must have the render size.
    require(targetWrinkleImage.width == imageSize.width && targetWrinkleImage.height == imageSize.height, "size must match.")

    // None fills pixels no triangle covers; they are mapped to Correspondence.none below.
    val buffer = ZBuffer[Option[Correspondence]](imageSize.width, imageSize.height, None)
    val correspondenceImage = TriangleRenderer.renderProperty(mesh, pointShader, referenceMesh, buffer).toImage.map{
      case Some(x) => x
      case _ => Correspondence.none
    }

    fromImageWithPosition(targetWrinkleImage, correspondenceImage, defaultWidth, defaultDepth)
  }

  def fromImageWithPosition(
                     wrinkleMap: PixelImage[Double],
                     correspondence: PixelImage[Correspondence],
                     defaultWidth: Double, defaultDepth: Double
                   ): IndexedSeq[Wrinkle] = {
    // Wrinkle value and correspondence are read at the same (x, y), so the sizes must match.
    require(wrinkleMap.width == correspondence.width && wrinkleMap.height == correspondence.height, "image size must match.")
    // generate unique values for each wrinkle in the image
    val uniqueValues = uniqueValuesFromImage(wrinkleMap)
    // collect the positions of the wrinkles for each unique value
    val wrinkles = Array.fill(uniqueValues.size)(scala.collection.mutable.ArrayBuffer[WrinklePointParameter]())

    for ((x,y) <- wrinkleMap.domain.points) {
      val f = wrinkleMap(x,y)
      if (f > 0) {
        // Only positive values are collected; a negative value still gets an index in
        // uniqueValues, so its Wrinkle comes out with no positions.
        wrinkles(uniqueValues(f)) += WrinklePointParameter(correspondence(x,y), defaultWidth, defaultDepth)
      }
    }
    // Wrinkles come out in first-seen order of their map values, and points keep the domain
    // iteration order.
    wrinkles.toIndexedSeq.map(w => Wrinkle(w.toIndexedSeq))
  }
}

trait WrinkleProfile[Parameter] {
  /**
    * Displacement function for a point at the wrinkle with the distance to the closest point.
    * @param distance Distance to the closest recorded point
    * @param p Closest wrinkle point used for modeling of the wrinkle
    * @return Displacement of the point in opposite normal direction
    */
  def displacement(distance: Double, p: Parameter): Double
}

case class LinearWrinkleProfile() extends WrinkleProfile[WrinklePointParameter]{
  override def displacement(distance: Double, wrinklePointParameter: WrinklePointParameter): Double = {
    // Example: width 2, depth 1, distance 0.5 gives (1 - 0.25) * 1 = 0.75; distance 0 gives the
    // full depth, and a distance of the width or more gives none.
    math.max(0.0, 1.0 - (distance / wrinklePointParameter.width)) * wrinklePointParameter.depth
  }
}

case class ImageBasedWrinkleProfile(profile: PixelImage[Double], maxWidth: Double, maxDepth: Double) extends WrinkleProfile[WrinklePointParameter] {

  // for each column the row of the last set pixel
  def parseImage(): IndexedSeq[Double] = {
    val result = Array.fill[Double](profile.width)(0)

    for ((x,y) <- profile.domain.points) {
      val isSet = profile(x,y)
      if (isSet > 0.0)
        // Columns with no set pixel stay 0 and so give zero displacement.
        result(x) = y
    }

    result
  }

  val profileWidth = profile.width
  val profileHeight = profile.height
  private val f = parseImage()

  override def displacement(distance: Double, param: WrinklePointParameter): Double = {
    // A distance of param.width or more runs past the end of f and gives no displacement. Example:
    // width 2, profileWidth 100, distance 0.5 gives d = 25 and displacement f(25) / profileHeight * depth.
    val d = (distance / param.width * profileWidth).toInt
    if (d < profileWidth) (f(d) / profileHeight) * param.depth else 0.0
  }
}

case class ParametricWrinkleMeshRenderer(
                                          mesh: TriangleMesh3D,
                                          color: MeshSurfaceProperty[RGBA],
                                          prtRenderer: (RenderParameter, TriangleMesh3D, MeshSurfaceProperty[RGBA]) => PixelImage[RGBA],
                                          profile: WrinkleProfile[WrinklePointParameter],
                                          wrinkleReference: TriangleMesh3D
                                        ) {
  def renderMesh(param: WrinkleParameter): TriangleMesh3D = {
    // mesh must share vertex numbering with wrinkleReference, as addWrinklesToMesh maps through
    // reference ids.
    ParametricWrinkleMeshRenderer.addWrinklesToMesh(param.wrinkles, mesh, wrinkleReference, profile)
  }

  def renderImage(param: WrinkleParameter): PixelImage[RGBA] = {
    val meshWithWrinkles = renderMesh(param)
    MSHMeshIO.write(meshWithWrinkles, None, None, new File("/tmp/00000000_meshwithWrinkles.msh.gz")).get
    prtRenderer(param.renderParameter, meshWithWrinkles, color)
  }
}

object ParametricWrinkleMeshRenderer {

  /**
    * Adds wrinkles to a given mesh. Only the points close to a wrinkle are displaced, which assumes that
    * the input mesh does not deviate significantly from the mesh the wrinkles where generated from
    * @param wrinkles Wrinkles to add to the mesh
    * @param mesh Mesh
    * @param reference Reference to map the wrinkle correspondences to the mesh
    * @param profile Wrinkle profile, defining the displacement added to every point
    * @return
    */
  def addWrinklesToMeshPartial(
                        wrinkles: IndexedSeq[Wrinkle], mesh: TriangleMesh3D,
                        reference: TriangleMesh3D,
                        profile: WrinkleProfile[WrinklePointParameter]
                        ): TriangleMesh3D = {

    // Flattens every wrinkle point into one sequence, tagging each with the index of its wrinkle.
    val wrinkleCorrespondencesWithId = wrinkles.zipWithIndex flatMap { case (w, id) =>
      w.positions.map(pos => (id, pos))
    }
    val wrinklePointsWithId =
      wrinkleCorrespondencesWithId map { case (id, wrinklePointParameter) =>
        // The nearest reference vertex id is used directly as an id into mesh, so mesh must share
        // its point numbering with reference.
        val ptid = reference.pointSet.findClosestPoint(wrinklePointParameter.position.point).id
        (id, mesh.position.atPoint(ptid))
      }
    // Point i of this domain belongs to entry i of wrinkleCorrespondencesWithId; reordering or
    // filtering either one breaks the parameter lookup below.
    val wrinkleLookup = UnstructuredPointsDomain(wrinklePointsWithId.map(x => x._2))

    /*
     * A reduced mesh that only contains the neighborhood of the wrinkles.
     * In case the mesh to draw has not many vertex that are far away from the wrinkles, this alleviates
     * the need to run the complex wrinkle computation code in areas which are not affected by the wrinkles.
     * We assume here that deleting triangles which are likely to have no wrinkles does not alter visibly
     * the shape. This however depends on the maxDistance below as well as on the mesh (areas that
     * have less vertex are more likely to exhibit changes)
     */
    val reducedMesh = {
      val maxDistance = 3.0
      MeshOperations.maskPoints(mesh, (ptid: PointId) => {
        val pt = mesh.position.atPoint(ptid)
        val closest = wrinkleLookup.findClosestPoint(pt)
        val distance = (pt - closest.point).norm
        // Written as a negated comparison so that a NaN distance keeps the point instead of
        // dropping it.
        !(distance > maxDistance)
      }).transformedMesh
    }

    // here we do the actual computation
    reducedMesh.transform(
      (pt: Point[_3D]) => {
        // The id is looked up on reducedMesh because its points are the ones being transformed.
        // Two points at the same position would resolve to the same id.
        val ptId = reducedMesh.pointSet.pointId(pt).get
        val normal = reducedMesh.vertexNormals.atPoint(ptId)
        // Same radius as the mask above, so every kept point is a candidate for displacement.
        val maxDistance = 3.0
        val closest = wrinkleLookup.findClosestPoint(pt)
        val distance = (pt - closest.point).norm

        if (distance > maxDistance) {
          pt
        } else {
          val wrinklePointId = closest.id.id

          // get the wrinkle point as described by the wrinkle parameters
          val (_, wrinklePointParameter) = wrinkleCorrespondencesWithId(wrinklePointId)
          // Subtracting the normal moves the point into the surface, as
          // WrinkleProfile.displacement describes.
          pt - normal * (profile.displacement(distance, wrinklePointParameter))
        }
      }
    )
  }

  /**
    * Add wrinkles to a mesh by displacing all points in the direction of the normal.
    * @param wrinkles Wrinkles to add to the mesh
    * @param mesh Mesh
    * @param reference Reference to map the wrinkle correspondences to the mesh
    * @param profile Wrinkle profile, defining the displacement added to every point
    * @return
    */
  def addWrinklesToMesh(wrinkles: IndexedSeq[Wrinkle],
                        mesh: TriangleMesh3D,
                        reference: TriangleMesh3D,
                        profile: WrinkleProfile[WrinklePointParameter]): TriangleMesh3D = {

    val wrinkleCorrespondencesWithId = wrinkles.zipWithIndex flatMap { case (w, id) =>
      w.positions.map(pos => (id, pos))
    }
    val wrinklePointsWithId =
      wrinkleCorrespondencesWithId map { case (id, wrinklePointParameter) =>
        val ptid = reference.pointSet.findClosestPoint(wrinklePointParameter.position.point).id
        (id, mesh.position.atPoint(ptid))
      }
    val wrinkleLookup = UnstructuredPointsDomain(wrinklePointsWithId.map(x => x._2))

    // displace all points of the mesh in direction of the normal
    mesh.transform(
      (pt: Point[_3D]) => {
          val ptId = mesh.pointSet.pointId(pt).get
          val normal = mesh.vertexNormals.atPoint(ptId)
          // This radius is 1.0, while addWrinklesToMeshPartial uses 3.0, so points between 1 and 3
          // away from a wrinkle move in one variant and not in the other.
          val maxDistance = 1.0
          val closest = wrinkleLookup.findClosestPoint(pt)
          val distance = (pt - closest.point).norm

          if (distance > maxDistance) {
            pt
          } else {
            val wrinklePointId = closest.id.id

            // get the wrinkle point as described by the wrinkle parameters
            val (_, wrinklePointParameter) = wrinkleCorrespondencesWithId(wrinklePointId)
            pt - normal * (profile.displacement(distance, wrinklePointParameter))
          }
      }
    )
  }
}

trait ParametricWrinkleRenderer {
  def renderImage(param: WrinkleParameter): PixelImage[RGBA]
}

/**
  * Parametric wrinkle renderer using  a MoMo model.
  * @param model MoMo model
  * @param profile Wrinkle displacement profile
  * @param prtRenderer Partial application of the rendering function
  */
class ParametricWrinkleMoMoRenderer(model: MoMo,
                                    profile: WrinkleProfile[WrinklePointParameter],
                                    prtRenderer: (RenderParameter, TriangleMesh3D, MeshSurfaceProperty[RGBA]) => PixelImage[RGBA],
                                    wrinkleReference: TriangleMesh3D
                                   ) extends ParametricWrinkleRenderer {

  // non-caching definition
  def instanceNC(param: RenderParameter): VertexColorMesh3D = {
    // Only the MoMo coefficients shape the instance, but the cache is keyed by the whole
    // RenderParameter, so a change in any other field is still a cache miss.
    model.instance(param.momo.coefficients)
  }

  // non-caching definition
  def renderMeshNC(param: WrinkleParameter): VertexColorMesh3D = {
    // Goes through the cached instance, so wrinkle sets that differ but share a RenderParameter
    // reuse one model instance.
    val mesh = instance(param.renderParameter)
    // in this code we generate the wrinkles on every image creation. in a fitting scenario
    // we could optimize for a single set of wrinkles (they do not depend on the other renderParameter)
    // and add different renderParameters at render-time.
    VertexColorMesh3D(
      ParametricWrinkleMeshRenderer.addWrinklesToMesh(param.wrinkles, mesh.shape, wrinkleReference, profile),
      mesh.color
    )
  }

  // non-caching definition
  def renderImageNC(param: WrinkleParameter): PixelImage[RGBA] = {
    val mesh = renderMesh(param)
    println("blubb")
    prtRenderer(param.renderParameter, mesh.shape, mesh.color)
  }

  /**
   * Each cache holds 20 entries. renderImageNC calls the cached renderMesh, which calls the cached
   * instance, so a repeated parameter skips every stage.
   */
  private val rendererCached: Memoize[WrinkleParameter, PixelImage[RGBA]] = Memoize(renderImageNC, 20)
  private val instancer: Memoize[RenderParameter, VertexColorMesh3D] = Memoize(instanceNC, 20)
  private val meshRenderer: Memoize[WrinkleParameter, VertexColorMesh3D] = Memoize(renderMeshNC, 20)

  def instance(param: RenderParameter): VertexColorMesh3D = instancer(param)
  def renderMesh(param: WrinkleParameter): VertexColorMesh3D = meshRenderer(param)
  override def renderImage(param: WrinkleParameter): PixelImage[RGBA] = rendererCached(param)
}

object WrinkleTest {

  /**
   * Component-wise arithmetic on points, so that Correspondence values can be added, scaled and
   * blended like colors.
   */
  implicit def vecColorSpaceND[D <: Dim : NDSpace] = new ColorSpaceOperations[Point[D]] {
    override def add(pix1: Point[D], pix2: Point[D]): Point[D] = pix1 + pix2.toVector
    override def multiply(pix1: Point[D], pix2: Point[D]): Point[D] = (pix1.toVector :* pix2.toVector).toPoint
    override def dot(pix1: Point[D], pix2: Point[D]): Double = pix1.toVector dot pix2.toVector
    override def scale(pix: Point[D], l: Double): Point[D] = (pix.toVector * l).toPoint
    override val zero: Point[D] = Point.origin[D]
    override val dimensionality: Int = NDSpace[D].dimensionality
  }

  implicit def vecColorSpaceCorrespondence = new ColorSpaceOperations[Correspondence] {
    override def add(pix1: Correspondence, pix2: Correspondence): Correspondence = Correspondence(vecColorSpaceND[_3D].add(pix1.point, pix2.point))
    override def scale(pix: Correspondence, l: Double): Correspondence = Correspondence(vecColorSpaceND[_3D].scale(pix.point, l))
    override def dot(pix1: Correspondence, pix2: Correspondence): Double = vecColorSpaceND[_3D].dot(pix1.point, pix2.point)
    override def multiply(pix1: Correspondence, pix2: Correspondence): Correspondence = Correspondence(vecColorSpaceND[_3D].multiply(pix1.point, pix2.point))
    // The origin acts as the additive zero for blending, not as Correspondence.none.
    override val zero: Correspondence = Correspondence(Point3D.origin)
    override val dimensionality: Int = 3
  }

  def main(args: Array[String]) {
    val rcSamples = 15
    val prtRenderer: (RenderParameter, TriangleMesh3D, MeshSurfaceProperty[RGBA]) => PixelImage[RGBA] =
      (parameters: RenderParameter, shape: TriangleMesh3D, color: MeshSurfaceProperty[RGBA]) => faces.paper.model.DefaultRenderingModel.getMeshRenderer(RGBA.BlackTransparent)(parameters, shape, color)

    val mshMesh = MSHMeshIO.read(new File("/export/faces/model/model2015.1/reference/mean2012_l7_bfm_pascaltex.msh.gz")).get

    val textureOriginal = mshMesh.getSingleTextureColor.get.map(_.linear)
    val correctedTexture = faces.paper.model.IlluminationCorrection.shadowCorrectTexture(mshMesh.triangleMesh, textureOriginal)

    val mesh = mshMesh.triangleMesh
    val texture = correctedTexture

    val wrinkleReference = mesh

    val wrinkleMapImage = PixelImageIO.read[Double](new File("/home/jdoe/tmp/wrinkleMap.png"), ConverterDouble).get
    val position: TextureMappedProperty[Point[_3D]] = TextureMappedProperty.fromSurfaceProperty(mesh.position, texture.textureMapping, texture.texture.domain, default = Point3D.origin)
    val correspondenceProperty: MeshSurfaceProperty[Correspondence] = Correspondence.correspondenceProperty(wrinkleReference)
    // Texels outside the texture mapping get the origin, not Correspondence.none, so wrinkle
    // pixels there pull toward the vertex nearest the origin.
    val correspondenceTexture: TextureMappedProperty[Correspondence] = TextureMappedProperty.fromSurfaceProperty(correspondenceProperty, texture.textureMapping, texture.texture.domain, default = Correspondence(Point3D.origin))
    val wrinkleMap: TextureMappedProperty[Double] = TextureMappedProperty(position.triangulation, position.textureMapping, wrinkleMapImage)

    // Every wrinkle point gets width 1 and depth 1.
    val wrinkles = Wrinkle.fromTextureMappedProperty(wrinkleMap, correspondenceTexture, 1, 1)

    def printWrinklePos(): Unit = {
      wrinkles.zipWithIndex.foreach(w =>
        w._1.positions.foreach(p =>
          println(w._2, p)
        )
      )
    }

    val param = WrinkleParameter(wrinkles, RenderParameter.defaultSquare)

    val profile = LinearWrinkleProfile()
    // Create a mesh with displaced points and save it as msh (for debug reasons)
    val wrinkledMesh = ParametricWrinkleMeshRenderer.addWrinklesToMesh(wrinkles, mesh, wrinkleReference, profile)
    scalismo.faces.io.msh.MSHMeshIO.write(wrinkledMesh, None, Some(wrinkledMesh.vertexNormals), new File("/tmp/000000000_wrinkle.msh.gz")).get

// Use this for a quick preview of the mesh during debugging
    val buffer = ZBuffer[RGBA](param.renderParameter.imageSize.width, param.renderParameter.imageSize.height, RGBA.BlackTransparent)

    val renderingNoShadows = {
      TriangleRenderer.renderMesh(
        wrinkledMesh,
        param.renderParameter.pointShader,
        param.renderParameter.pixelShader(new ColorNormalMesh3D(wrinkledMesh, textureOriginal, wrinkledMesh.vertexNormals)),
        buffer
      ).toImage
    }

    PixelImageIO.write(renderingNoShadows, new File("/tmp/000000000_wrinkleRendering_noshadows.png"), scalismo.faces.image.BufferedImageConverter.ConverterRGBA)

    val wrinkleRenderer = ParametricWrinkleMeshRenderer(mesh, texture, prtRenderer, profile, wrinkleReference)
    val rendering = wrinkleRenderer.renderImage(param)
    PixelImageIO.write(rendering, new File("/tmp/000000000_wrinkleRendering.png"), scalismo.faces.image.BufferedImageConverter.ConverterRGBA).get

  }
}
