/*
 * Removes baked-in shading from face meshes by rendering their colors twice under the shared white
 * ambient light and subtracting the difference. The first render uses the shadowed shader from the
 * default rendering model, and the second uses the plain pixel shader. Colors go to linear space
 * before rendering and back to sRGB after the subtraction. Both render paths sample the shaders as
 * surface properties instead of images. The batch entry corrects each listed expression scan and
 * writes the original and corrected meshes. The per-vertex path also writes debug meshes and a
 * difference image to a temporary folder.
 */
package faces.paper.model

import java.io.File

import faces.paper.utils.RGBsRGBConversion
import scalismo.common.PointId
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.io._
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.mesh.{ColorNormalMesh3D, TextureMappedProperty, VertexColorMesh3D}
import scalismo.faces.parameters.{ParametricRenderer, RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.render.PixelShader
import scalismo.geometry.Point3D
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, SurfacePointProperty, TriangleId, TriangleList, TriangleMesh3D}

object IlluminationCorrection {

  import DefaultRenderingModel._

  /**
   * Each channel is converted and then multiplied by the signum of the input, so a channel of
   * exactly 0 always maps to 0.
   */
  def signedToLinear(c: RGBA): RGBA = {
    c.map{ ch => RGBsRGBConversion.transformChannelToLinear(ch) * math.signum(ch)}
  }

  /**
   * This is the inverse of signedToLinear. It is applied after the subtraction, where channels can
   * become negative.
   */
  def signedTosRGB(c: RGBA): RGBA = {
    c.map{ ch => RGBsRGBConversion.transformChannelTosRGB(ch) * math.signum(ch)}
  }

  /**
   * Multiplies every coefficient by s. With the 1.0 used for param, the light is unchanged.
   */
  def scaleLight(shl: SphericalHarmonicsLight, s: Double): SphericalHarmonicsLight = {
    new SphericalHarmonicsLight(shl.coefficients.map{ _ * s })
  }

  /**
   * Both `.get` calls throw if the file cannot be read or holds no vertex colors.
   */
  def main(args: Array[String]) : Unit = {

    val modelType = "bfm"

    // face model 2012
    val meshMSH = MSHMeshIO.read(new File("/export/faces/model/model2012.2/scans/"+modelType+"/00373_20080405_04323_neutral.msh.gz")).get

    val mesh = meshMSH.vertexColorMesh.get

    shadowCorrectScans()
  }

  /**
   * The shader is evaluated lazily, once per query, always with the origin as the screen point, so
   * only its surface inputs affect the result.
   */
  def renderIntoProperty(triangul: TriangleList, shader: PixelShader[RGBA]): MeshSurfaceProperty[RGBA] = {
    new MeshSurfaceProperty[RGBA] {
      override def triangulation: TriangleList = triangul

      override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): RGBA = {
        shader(triangleId, bcc, Point3D(0.0, 0.0, 0.0))
      }
    }
  }

  /**
   * Each vertex samples the corner of its first adjacent triangle. For example, a point at index 1
   * of that triangle gets the canonical coordinates (0,1,0). A point with no adjacent triangle
   * makes indices(0) fail.
   */
  def renderIntoPointProperty(triangul: TriangleList, shader: PixelShader[RGBA]): SurfacePointProperty[RGBA] = {
    val shaderAsProperty = renderIntoProperty(triangul, shader)
    val pointData = triangul.pointIds.map{pid: PointId =>

      // get triangles adjacent to point pid
      val ptid = pid.id
      val tria = triangul.adjacentTrianglesForPoint(PointId(ptid))

      // get the point's index within each of these triangles
      val indices = tria.map{tid: TriangleId =>
        (tid, triangul.triangle(tid).pointIds.indexOf(PointId(ptid)))
      }

      // sample from shader property at the first adjacent triangle
      shaderAsProperty(indices(0)._1, BarycentricCoordinates.canonical(indices(0)._2))
    }

    new SurfacePointProperty(triangul, pointData)
  }

  /**
   * The surface is resampled into the original texture domain, and texels with no surface point
   * become transparent black.
   */
  def shadowCorrectTexture(msh: TriangleMesh3D, texture: TextureMappedProperty[RGBA]): TextureMappedProperty[RGBA] = {
    val mesh = new ColorNormalMesh3D(msh, texture, msh.vertexNormals)
    val corrected: ColorNormalMesh3D = shadowCorrectContinuous(mesh)
    TextureMappedProperty.fromSurfaceProperty(corrected.color, texture.textureMapping, texture.texture.domain, RGBA.BlackTransparent)
  }

  val sim = getMeshRenderer(RGBA.BlackTransparent) _

  /**
   * These render settings are shared by both correction methods, so both renders in a method see
   * the same light and camera.
   */
  val param = RenderParameter.defaultSquare.withEnvironmentMap(scaleLight(SphericalHarmonicsLight.ambientWhite, 1.0))

  /**
   * Everything is computed on demand, so each color query evaluates both shaders at that surface
   * point. For example, a linear color of 0.5, shadowed render 0.3 and unshadowed render 0.4 give
   * a difference of -0.1 and a corrected color of 0.6.
   */
  def shadowCorrectContinuous(msh: ColorNormalMesh3D): ColorNormalMesh3D = {
    def rgbDifference(a: RGB, b: RGB): RGB = {
      a - b
    }

    // The subtraction is done in linear intensities, so the colors are converted before the
    // renderer sees them.
    val linearMesh = new ColorNormalMesh3D(msh.shape,msh.color.map{signedToLinear}, msh.shape.vertexNormals)

    val rnd = getRenderer(linearMesh.shape,linearMesh.color)
    val shader = rnd.createPixelShader(param, defaultPrtParameters)
    val inPropertyWithShadows = renderIntoProperty(linearMesh.shape.triangulation,shader)
    val inPropertyWithOutSahdows = renderIntoProperty(linearMesh.shape.triangulation,param.pixelShader(linearMesh))

    val differenceProperty = new MeshSurfaceProperty[RGBA] {
      override def triangulation: TriangleList = linearMesh.shape.triangulation

      override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): RGBA = {
        val rgbDifferenceWithShadow: RGB = inPropertyWithShadows(triangleId, bcc).toRGB
        val difference = rgbDifference(rgbDifferenceWithShadow, inPropertyWithOutSahdows(triangleId, bcc).toRGB)
        // The difference's alpha is fixed at 1, and the corrected color keeps the mesh's own
        // alpha.
        RGBA(difference, 1.0)
      }
    }

    val shadowCorrectedProperty = new MeshSurfaceProperty[RGBA] {
      override def triangulation: TriangleList = linearMesh.shape.triangulation

      override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): RGBA = {
        val a = linearMesh.color(triangleId, bcc)
        signedTosRGB(RGBA(rgbDifference(a.toRGB, differenceProperty(triangleId, bcc).toRGB), a.a))
      }
    }

    val correctedMesh = new ColorNormalMesh3D(linearMesh.shape, shadowCorrectedProperty, linearMesh.shape.vertexNormals)

    val differenceRendering = ParametricRenderer.renderPropertyImage(param,linearMesh.shape,differenceProperty)

    correctedMesh
  }

  /**
   * This eager per-vertex variant does the same subtraction as shadowCorrectContinuous, with one
   * sample per point.
   */
  def shadowCorrect(msh:VertexColorMesh3D) : VertexColorMesh3D ={// for vertexColorMesh
    def rgbDifference(a: RGB, b: RGB): RGB = {
      a - b
    }

    val linearMesh = new VertexColorMesh3D(msh.shape,msh.color.mapPoints{signedToLinear})

    val rnd = getRenderer(linearMesh.shape,linearMesh.color)
    val shader = rnd.createPixelShader(param, defaultPrtParameters)
    val inPropertyWithShadows = renderIntoPointProperty(linearMesh.shape.triangulation,shader)
    val inPropertyWithOutSahdows = renderIntoPointProperty(linearMesh.shape.triangulation,param.pixelShader(linearMesh))

    // The zip pairs values by position. Both arrays come from pointIds of the same triangulation,
    // so index i is the same vertex in each.
    val differenceProperty = new SurfacePointProperty(linearMesh.shape.triangulation,inPropertyWithShadows.pointData.zip(inPropertyWithOutSahdows.pointData).map{case (a,b) => RGBA(rgbDifference(a.toRGB,b.toRGB),1.0)})

    val shadowCorrectedProperty = new SurfacePointProperty(linearMesh.shape.triangulation,linearMesh.color.pointData.zip(differenceProperty.pointData).map{ case (a,b) => RGBA(rgbDifference(a.toRGB,b.toRGB),a.a)}.map{signedTosRGB})

    val correctedMesh = new VertexColorMesh3D(linearMesh.shape,shadowCorrectedProperty)

    // These fixed file names are overwritten on every call, so only the last scan's debug output
    // remains.
    MSHMeshIO.write(correctedMesh, new File("/tmp/00000_shadowCorrected_additive.msh.gz")).get
    MSHMeshIO.write(msh, new File("/tmp/00000_input.msh.gz")).get

    val differenceRendering = ParametricRenderer.renderPropertyImage(param,linearMesh.shape,differenceProperty)
    PixelImageIO.write(differenceRendering.map{p => p.getOrElse(RGBA.BlackTransparent)}, new File("/tmp/00000_difference_property_rendering.png")).get

    correctedMesh
  }

  def shadowCorrectScans(): Unit ={

    val base = new File("/home/user/work/gamma-correct/");

    val scans = new File(base,"build/data/basel_scans_bfm.txt")
    val scansExpressions = new File(base,"build/data/basel_expressionScans_bfm.txt")

    val baseout = new File("/home/user/work/gamma-correct-shadow-correct/scans/basel/");

    // read all file lists

    def readScanList(scans:File): Seq[File] ={
      val s = scala.io.Source.fromFile(scans)
      // Empty lines are dropped before the paths are resolved.
      val l = s.getLines().toIndexedSeq.filter(l => l.length() > 0)
      s.close()

      l.map{ line =>
        // Each listed path is taken relative to the build folder under base.
        new File(new File(base,"build"),line)
      }
    }
    def readScanExpressionList(scans:File): Seq[File] ={
      val s = scala.io.Source.fromFile(scans)
      val l = s.getLines().toIndexedSeq.filter(l => l.length() > 0)
      s.close()

      // each line lists several space-separated scan files
      val extracted = l.map{ line =>
        // Splitting on a single space means that consecutive spaces yield an empty name, which
        // resolves to the build folder itself.
        line.split(" ").map{f => new File(new File(base,"build"),f)}.toIndexedSeq
      }
      extracted.flatten
    }

    val scanFilesExpressions = readScanExpressionList(scansExpressions)
    val scanFiles = readScanList(scans)
    // The output folder must exist before the first write.
    baseout.mkdirs()
    scanFilesExpressions.foreach{ scan =>

      println(scan)

      val mesh = MSHMeshIO.read(scan).get.vertexColorMesh.get

      val correctedshadow = shadowCorrect(mesh)

      // For example, "x.msh.gz" becomes "x_original.msh.gz", while the corrected mesh keeps the
      // scan's own name.
      MSHMeshIO.write(mesh, new File(baseout,scan.getName.replace(".msh.gz","")+"_original.msh.gz")).get
      MSHMeshIO.write(correctedshadow, new File(baseout,scan.getName)).get
    }
  }
}
