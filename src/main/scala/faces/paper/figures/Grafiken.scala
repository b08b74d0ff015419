/*
 * Compares face renderers built on a Morphable Model and renders the images for the experiments.
 * The four renderers are a linear transfer (MoMo-PRT) renderer, a local MoMoRenderer, an
 * exact-transfer renderer and a mean-transfer renderer. Grafiken.compute samples faces at growing
 * distances from the mean and renders each under ambient and nose-shadow light. It scores each
 * image against the exact-transfer image and writes (distance, error) pairs through Tuple2IO;
 * Grafiken.main reads the mean files back and plots them. The other objects render aged faces,
 * render an expression mesh, time the renderers, and render overview images. Each entry point that
 * loads a model calls scalismo.initialize() first.
 */
package faces.paper.figures

import java.io.File
import java.net.URI
import java.util.concurrent.ForkJoinPool

import faces.apps.prt.transferrenderer.EnvironmentMaps
import faces.paper.model.{DefaultRenderingModel, LinearTransferModelIO}
import faces.paper.model.LinearTransferModelIO.readTransferModel
import faces.paper.utils.{RGBsRGBConversion, relativeImageError, sampleOnSphere}
import org.sameersingh.scalaplot.Implicits._
import org.sameersingh.scalaplot.MemXYSeries
import scalismo.faces.color.RGBA
import scalismo.faces.image.BufferedImageConverter
import scalismo.faces.io.{GravisArrayIO, MoMoIO, PixelImageIO, RenderParameterIO}
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.mesh.{MeshOperations, VertexColorMesh3D}
import scalismo.faces.momo.{MoMo, MoMoBasic, MoMoCoefficients}
import scalismo.faces.parameters.{MoMoInstance, ParametricRenderer, Pose, RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.sampling.face.{MoMoRenderer, ParametricImageRenderer}
import scalismo.faces.utils.LanguageUtilities._
import scalismo.geometry.{Vector, _3D}
import scalismo.mesh.{SurfacePointProperty, TriangleList, TriangleMesh3D}
import scalismo.utils.Random
import spray.json.{JsArray, JsNumber, JsValue, JsonFormat, deserializationError, enrichString}

import scala.collection.parallel.ForkJoinTaskSupport

object Grafiken {

  /**
   * Projects the mesh onto the model with model.coefficients, then keeps only the leading shp, col
   * and exp entries of the shape, color and expression vectors. For example, shp = 50 keeps the
   * first 50 shape coefficients. A count larger than a vector's length keeps the whole vector, and
   * 0 leaves that part empty.
   */
  def coeffCutoff(model : MoMo)(mesh : VertexColorMesh3D, shp : Int, col : Int, exp : Int) = {
    val coeff = model.coefficients(mesh)
    MoMoInstance(coeff.shape.toArray.take(shp).toIndexedSeq,coeff.color.toArray.take(col).toIndexedSeq,coeff.expression.toArray.take(exp).toIndexedSeq,new URI("blubb"))
  }

  /**
   * Implicit text format picked up by GravisArrayIO.read and write for (Double, Double) pairs.
   * Each element is stored as "[a, b]", and the empty element is (0.0, 0.0).
   */
  implicit object Tuple2IO extends GravisArrayIO.GravisTypeIO[(Double,Double)] {
    override def empty: (Double,Double) = (0.0,0.0)

    override def parse(string: String): (Double,Double) = {
      // Strips all square brackets, splits on commas and trims each piece before parsing, so
      // "[0.5, 3.2]" becomes (0.5, 3.2). Values after the second are ignored. Fewer than two
      // values throws an index error, and non-numeric text throws NumberFormatException.
      val values = string.trim.replaceAll( "\\[", "" ).replaceAll( "\\]", "" ).split(",").map(_.trim.toDouble)
      (values(0),values(1))
    }

    /**
     * Writes exactly the bracketed, comma-separated form that parse reads back, so files written
     * by compute load unchanged in main.
     */
    override def toString(data: (Double,Double)) = "["+data._1+", "+data._2+"]"
  }

  /**
   * Reads the per-radius mean files that compute writes, cuts them to the plotted distance range
   * and draws figureA. The files must already exist, because each .get throws on a failed read.
   */
  def main(args: Array[String]): Unit = {

    val fnLocalM = new File("/home/user01/tmp/xyDataLocalMean.txt")
    val fnApproxM = new File("/home/user01/tmp/xyDataApproxMean.txt")
    val fnApproxShadow1M = new File("/home/user01/tmp/xyDataApproxShadow1Mean.txt")

    // Keeps only pairs whose first value, the sampling radius in standard deviations, is at most
    // thresh. With thresh 5 and compute's sweep from 0.0 to 7.0 in steps of 0.5, the radii 0.0 to
    // 5.0 (11 points) survive and 5.5 to 7.0 are dropped.
    def filterSdev(data : IndexedSeq[(Double,Double)], thresh: Double): Seq[(Double,Double)] = data.filter(d => d._1 <= thresh)

    val xyDataLocalAmbientMean = filterSdev(GravisArrayIO.read[(Double,Double)](fnLocalM).get.toIndexedSeq,5)
    val xyDataApproxMean = filterSdev(GravisArrayIO.read[(Double,Double)](fnApproxM).get.toIndexedSeq,5)
    val xyDataApproxShadow1Mean = filterSdev(GravisArrayIO.read[(Double,Double)](fnApproxShadow1M).get.toIndexedSeq,5)

    /**
      * MoMo-PRT means ambient, shadow
      * Local means ambient
      */
    def figureA() = {

      {
        // All three series here went through filterSdev, so they share the 0 to 5 range that the x
        // axis is fixed to below.
        val localToPRT = new MemXYSeries(xyDataLocalAmbientMean, "Local (ambient)")

        val xyData = new org.sameersingh.scalaplot.XYData(localToPRT)
        xyData += (new MemXYSeries(xyDataApproxMean, "MoMo-PRT (ambient) "))
        xyData += (new MemXYSeries(xyDataApproxShadow1Mean, "MoMo-PRT (shadow)"))

        val out = "/home/user01/DriveBox/DriveBox/PhD/paper/prt/images/differenceLocalGlobalIllumination/"
        // The x range Some(0, 5.0) matches the filter threshold of 5, so no filtered-out points
        // are expected outside the axis.
        output(PNG(out, "differenceDistanceToMeanAmbientShadowMeans"), xyChart(xyData,"",x=Axis(label = "distance of shape to mean shape in sdev",range=Some(0,5.0)),
          y=Axis(label = "mean RGB magnitude of difference to PRT in %"),showLegend = true))
      }
    }

    // Extends figureA with local-shadow and mean-transfer series. The three series read in here
    // skip filterSdev, so they keep radii up to 7.0, while the three shared series stop at 5. The
    // x axis is left without a fixed range to fit both.
    def figureB() = {
      // ambient: local vs prt-momo
      // shadow: local vs prt-momo

      val fnLocalShadow1M = new File("/home/user01/tmp/xyDataLocalShadow1Mean.txt")
      val fnMeanTrfAmbientM = new File("/home/user01/tmp/xyDataMeanTrfAmbientMean.txt")
      val fnMeanTrfShadow1M = new File("/home/user01/tmp/xyDataMeanTrfShadow1Mean.txt")

      val xyDataLocalShadow1Mean = GravisArrayIO.read[(Double,Double)](fnLocalShadow1M).get
      val xyDataMeanTrfAmbientMean = GravisArrayIO.read[(Double,Double)](fnMeanTrfAmbientM).get
      val xyDataMeanTrfShadow1Mean = GravisArrayIO.read[(Double,Double)](fnMeanTrfShadow1M).get

      {
        val localAmbientToPRT = new MemXYSeries(xyDataLocalAmbientMean, "Local (ambient)")

        val xyData = new org.sameersingh.scalaplot.XYData(localAmbientToPRT)
        xyData += (new MemXYSeries(xyDataLocalShadow1Mean, "Local (shadow)"))
        xyData += (new MemXYSeries(xyDataApproxMean, "MoMo-PRT (ambient) "))
        xyData += (new MemXYSeries(xyDataApproxShadow1Mean, "MoMo-PRT (shadow)"))
        xyData += (new MemXYSeries(xyDataMeanTrfAmbientMean, "Mean (ambient)"))
        xyData += (new MemXYSeries(xyDataMeanTrfShadow1Mean, "Mean (shadow)"))

        val out = "/home/user01/DriveBox/DriveBox/PhD/paper/prt/images/differenceLocalGlobalIllumination/"
        output(PNG(out, "differenceDistanceToMeanAmbientShadowMeansExtended"), xyChart(xyData,"",x=Axis(label = "distance of shape to mean shape in sdev"),
          y=Axis(label = "mean RGB magnitude of difference to PRT in %"),showLegend = true))
      }
    }

    figureA()
  }

  /**
   * Produces the data that main plots. For each radius it renders 10 random faces, scores each
   * renderer's sRGB image against the exact-transfer image, then writes both the raw pairs and the
   * per-radius means to text files.
   */
  def compute(): Unit = {
    scalismo.initialize()

    val modelShadows = MoMoIO.read(new File("/home/user01/work/gamma-correct-shadow-correct/model/basel_synthetic_l7_bfm_pca_shadow_corrected.h5")).get
    val transferModelFn = new File("fit/models/transfer_basel_synthetic_l7_bfm_nTraining_432_shOrder_3_shadowCorrected.h5")
    val transferModel = LinearTransferModelIO.readTransferModel(transferModelFn).get
    // MoMo-PRT renderer: the shadow-corrected model combined with the learned linear transfer
    // model. Its errors fill the "approx" fields of each sample tuple.
    val rndTransfer = DefaultRenderingModel.withLinearTransferModel(modelShadows, transferModel)


    // The local renderer is built from a different model file and uses only its expression-free
    // neutral part.
    val model = MoMoIO.read(new File("/home/user01/work/gamma-correct/model/basel_synthetic_l7_bfm_pca.h5")).get.neutralModel
    val rndLocal = MoMoRenderer(model)

    // Fixed seed, shared by every computeSample call, so the sampled faces depend on the call
    // order of the loops below.
    val rnd = Random(1024)

    val rndPRT = DefaultRenderingModel.withExactTransfer(modelShadows)
    val rndMean = DefaultRenderingModel.withMeanTransfer(modelShadows)

    // Template parameters with 100 shape, 100 color and 5 expression coefficients under ambient
    // white light. sampleOnSphere takes its coefficient layout from baseParam.momo.coefficients.
    val baseParam = RenderParameter.defaultSquare.
      withMoMo(RenderParameter.defaultSquare.momo.withNumberOfCoefficients(100,100,5))
      .withEnvironmentMap(SphericalHarmonicsLight.ambientWhite)

    // Draws one face at distance r from the mean and renders it with all four renderers under
    // ambient light (cur) and nose-shadow light (shadow1). It returns (r, approx, approxShadow1,
    // localAmbient, localShadow1, meanAmbient, meanShadow1), and the tuple positions _2 to _7 are
    // what the series below pick out.
    def computeSample(r : Double,i : Int) = {

      // sampleOnSphere draws from the shared generator, so each call advances rnd.
      val sample = sampleOnSphere(r,baseParam.momo.coefficients)(rnd)
      val cur = baseParam.withMoMo(MoMoInstance(sample.shape.toArray.toIndexedSeq,sample.color.toArray.toIndexedSeq,sample.expression.toArray.toIndexedSeq,new URI("")))
      val shadow1 = cur.withEnvironmentMap(EnvironmentMaps.Shadow.noseShadow)
      val shadow2 = cur.withEnvironmentMap(EnvironmentMaps.Shadow.shadow)

      val renderingApprox = RGBsRGBConversion.toSRGB( rndTransfer.renderImage(cur) )
      val renderingApproxShadow1 = RGBsRGBConversion.toSRGB(  rndTransfer.renderImage( shadow1) )

      // The name carries the sample index and the radius to two decimals, so i = 3 and r = 1.5
      // give /tmp/0000_renderingApprox_3_1.50.png. Each .get makes a failed write abort the run.
      PixelImageIO.write(renderingApprox, new File(f"/tmp/0000_renderingApprox_${i}_$r%1.2f.png") )(BufferedImageConverter.ConverterRGBA).get

      val renderingLocalAmbient = RGBsRGBConversion.toSRGB( rndLocal.renderImage(cur) )
      val renderingLocalShadow1 = RGBsRGBConversion.toSRGB( rndLocal.renderImage(shadow1) )
      PixelImageIO.write(renderingLocalAmbient, new File(f"/tmp/0000_renderingLocal_${i}_$r%1.2f.png") )(BufferedImageConverter.ConverterRGBA).get

      val renderingPRT = RGBsRGBConversion.toSRGB(  rndPRT.renderImage( cur) )
      val renderingPRTShadow1 = RGBsRGBConversion.toSRGB( rndPRT.renderImage(shadow1) )

      val renderingMeanAmbient = RGBsRGBConversion.toSRGB( rndMean.renderImage(cur) )
      val renderingMeanShadow1 = RGBsRGBConversion.toSRGB( rndMean.renderImage(shadow1) )

      // Every error compares an image with the exact-transfer image rendered under the same light,
      // ambient with ambient and shadow with shadow. All images are in sRGB at this point.
      val approx = relativeImageError(renderingApprox,renderingPRT)
      val approxShadow1 = relativeImageError(renderingApproxShadow1,renderingPRTShadow1)

      val localAmbient = relativeImageError(renderingLocalAmbient,renderingPRT)
      val localShadow1 = relativeImageError(renderingLocalShadow1,renderingPRTShadow1)

      val meanAmbient = relativeImageError(renderingMeanAmbient,renderingPRT)
      val meanShadow1 = relativeImageError(renderingMeanShadow1,renderingPRTShadow1)

      PixelImageIO.write(renderingPRT, new File(f"/tmp/0000_renderingPRT_${i}_$r%1.2f.png") )(BufferedImageConverter.ConverterRGBA).get

      val ret = (r,approx,approxShadow1,localAmbient,localShadow1,meanAmbient,meanShadow1)

      println(ret)
      ret

    }
    // The radii run from 0.0 to 7.0 in steps of 0.5, giving 15 values. results is therefore 15
    // groups of 10 samples, and each group shares one radius.
    val results = for(r <- 0.0 to 7.0 by 0.5) yield {
      for(i <- 0 until 10) yield computeSample(r,i)
    }

    // Flattening gives 150 (radius, error) points per series, several per radius, as raw scatter
    // data.
    val xyDataLocal = for(res <- results.flatten) yield (res._1,res._4)
    val xyDataApprox = for(res <- results.flatten) yield (res._1,res._2)
    val xyDataApproxShadow1 = for(res <- results.flatten) yield (res._1,res._3)

    val xyDataLocalShadow1 = for(res <- results.flatten) yield (res._1,res._5)
    val xyDataMeanTrfAmbient = for(res <- results.flatten) yield (res._1,res._6)
    val xyDataMeanTrfShadow1 = for(res <- results.flatten) yield (res._1,res._7)

    /**
      * Plots the error per radius:
      * differenceDistanceToMean and differenceDistanceToMeanAmbientShadow
      */
    def plotErrorPerRadius() = {

      {// difference of local and global illumination to PRT
        // Plots the raw, unaveraged 150-point series against distance from the mean.
        val localToPRT = new MemXYSeries(xyDataLocal, "Local to PRT")
        val momoToPRT = new MemXYSeries(xyDataApprox, "MoMo-PRT to PRT")

        val xyData = new org.sameersingh.scalaplot.XYData(localToPRT)
        xyData += (momoToPRT)

        val out = "/home/user01/DriveBox/DriveBox/PhD/paper/prt/images/differenceLocalGlobalIllumination/"
        output(PNG(out, "differenceDistanceToMean"), xyChart(xyData,"",x=Axis(label = "distance to mean in sdev"),
          y=Axis(label = "RGB magnitude of relative difference to PRT")
          ,showLegend = true))
      }


      {// difference of local and global illumination to PRT
        // Same raw data, adding the shadow-light MoMo-PRT series next to the ambient one.
        val localToPRT = new MemXYSeries(xyDataLocal, "Local to PRT")

        val xyData = new org.sameersingh.scalaplot.XYData(localToPRT)
        xyData += (new MemXYSeries(xyDataApprox, "MoMo-PRT to PRT (ambient) "))
        xyData += (new MemXYSeries(xyDataApproxShadow1, "MoMo-PRT to PRT (shadow)"))

        val out = "/home/user01/DriveBox/DriveBox/PhD/paper/prt/images/differenceLocalGlobalIllumination/"
        output(PNG(out, "differenceDistanceToMeanAmbientShadow"), xyChart(xyData,"",x=Axis(label = "distance to mean in sdev"),
          y=Axis(label = "RGB magnitude of mean difference to PRT")
          ,showLegend = true))
      }
    }


    val fnLocal = new File("/home/user01/tmp/xyDataLocal.txt")
    val fnApprox = new File("/home/user01/tmp/xyDataApprox.txt")
    val fnApproxShadow1 = new File("/home/user01/tmp/xyDataApproxShadow1.txt")

    val fnLocalShadow1 = new File("/home/user01/tmp/xyDataLocalShadow1.txt")
    val fnMeanTrfAmbient = new File("/home/user01/tmp/xyDataMeanTrfAmbient.txt")
    val fnMeanTrfShadow1 = new File("/home/user01/tmp/xyDataMeanTrfShadow1.txt")

    // The raw series are written in the Tuple2IO "[a, b]" format, one pair per element.
    GravisArrayIO.write[(Double,Double)](xyDataLocal,fnLocal)
    GravisArrayIO.write[(Double,Double)](xyDataApprox,fnApprox)
    GravisArrayIO.write[(Double,Double)](xyDataApproxShadow1,fnApproxShadow1)

    GravisArrayIO.write[(Double,Double)](xyDataLocalShadow1,fnLocalShadow1)
    GravisArrayIO.write[(Double,Double)](xyDataMeanTrfAmbient,fnMeanTrfAmbient)
    GravisArrayIO.write[(Double,Double)](xyDataMeanTrfShadow1,fnMeanTrfShadow1)

    // seq(0)._1 is the radius shared by the group. Dividing the sum by 10.0 gives the mean only
    // because the inner loop makes exactly 10 samples, so the two must change together.
    val xyDataLocalMean = for( seq <- results) yield {(seq(0)._1,seq.map(_._4).sum/10.0)}
    val xyDataApproxMean = for( seq <- results) yield {(seq(0)._1,seq.map(_._2).sum/10.0)}
    val xyDataApproxShadow1Mean = for( seq <- results) yield {(seq(0)._1,seq.map(_._3).sum/10.0)}

    val xyDataLocalShadow1Mean = for( seq <- results) yield {(seq(0)._1,seq.map(_._5).sum/10.0)}
    val xyDataMeanTrfAmbientMean = for( seq <- results) yield {(seq(0)._1,seq.map(_._6).sum/10.0)}
    val xyDataMeanTrfShadow1Mean = for( seq <- results) yield {(seq(0)._1,seq.map(_._7).sum/10.0)}

    // These are the same paths Grafiken.main reads, so main only works after compute has written
    // them.
    val fnLocalM = new File("/home/user01/tmp/xyDataLocalMean.txt")
    val fnApproxM = new File("/home/user01/tmp/xyDataApproxMean.txt")
    val fnApproxShadow1M = new File("/home/user01/tmp/xyDataApproxShadow1Mean.txt")

    val fnLocalShadow1M = new File("/home/user01/tmp/xyDataLocalShadow1Mean.txt")
    val fnMeanTrfAmbientM = new File("/home/user01/tmp/xyDataMeanTrfAmbientMean.txt")
    val fnMeanTrfShadow1M = new File("/home/user01/tmp/xyDataMeanTrfShadow1Mean.txt")

    GravisArrayIO.write[(Double,Double)](xyDataLocalMean,fnLocalM)
    GravisArrayIO.write[(Double,Double)](xyDataApproxMean,fnApproxM)
    GravisArrayIO.write[(Double,Double)](xyDataApproxShadow1Mean,fnApproxShadow1M)


    GravisArrayIO.write[(Double,Double)](xyDataLocalShadow1Mean,fnLocalShadow1M)
    GravisArrayIO.write[(Double,Double)](xyDataMeanTrfAmbientMean,fnMeanTrfAmbientM)
    GravisArrayIO.write[(Double,Double)](xyDataMeanTrfShadow1Mean,fnMeanTrfShadow1M)

    println("done")
    // Prints the full nested results, all 15 groups of 7-tuples, after the files are written.
    println(results)

  }

}

/**
 * Renders faces with a shape deformation added at a chosen scale and compares the linear transfer,
 * local and full PRT renderers on the result. The deformation vectors are kept as JSON.
 */
object AgeDeformation {

  import spray.json.DefaultJsonProtocol

  // for persistence
  implicit val vector3DFormat = new JsonFormat[Vector[_3D]] {
    // Encodes a 3D vector as a three-element JSON array [x, y, z].
    override def write(vec: Vector[_3D]): JsValue = {
      JsArray(JsNumber(vec.x), JsNumber(vec.y), JsNumber(vec.z))
    }

    // Accepts only an array of exactly three numbers. Anything else, such as a two-element array
    // or a string, throws a deserialization error naming the bad JSON.
    override def read(json: JsValue): Vector[_3D] = json match {
      case JsArray(Seq(JsNumber(x), JsNumber(y), JsNumber(z))) => Vector(x.toDouble, y.toDouble, z.toDouble)
      case _ => deserializationError("Expected Vector[_3D], got:" + json)
    }
  }

  /**
   * Truncates the mesh's coefficients to 50 shape, 50 color and 50 expression entries and returns
   * the model instance they produce.
   */
  def projectCutoff(modelShadows : MoMo, mesh : VertexColorMesh3D) = {

    val coeff = Grafiken.coeffCutoff(modelShadows)(mesh,50,50,50)
    modelShadows.instance(coeff.coefficients)
  }

  /**
   * Moves each mean-mesh vertex by a times its deformation vector, looked up by the same point id.
   * A vertex at p with vector d and a = 20 ends at p + 20·d, and a = 0 leaves the mean shape. The
   * moved points keep the mean triangulation and get the model's mean color. The mesh is then
   * projected back to 50/50/50 coefficients, so the rendered face is the model's closest fit, not
   * the raw deformed mesh.
   */
  def ageParam(init : RenderParameter, modelShadows : MoMo, meanMesh : TriangleMesh3D, deformationProperty : SurfacePointProperty[Vector[_3D]])(a : Double) = {
    val transformedPoints = meanMesh.pointSet.pointsWithId.map { case(pt, id) =>
      pt + a *: deformationProperty.atPoint(id)
    }.toIndexedSeq

    val deformedMesh = TriangleMesh3D(transformedPoints, meanMesh.triangulation)
    val deformedColorMesh = VertexColorMesh3D(deformedMesh, modelShadows.mean.color)
    val inst = Grafiken.coeffCutoff(modelShadows)(deformedColorMesh,50,50,50)

    init.withMoMo(inst)
  }

  /**
   * Reads the JSON array from a path relative to the working directory; using closes the Source
   * after mkString. Each vector is bound to one vertex of the given triangulation, so the file
   * must list one vector per vertex in the triangulation's point order.
   */
  def loadAgeDeformation(triangulation : TriangleList) = {

    import DefaultJsonProtocol._

    val fn = "shape_age_1yr_loreal.json"
    val deformation = scalismo.faces.utils.ResourceManagement.using(scala.io.Source.fromFile(fn))(_.mkString).parseJson.convertTo[IndexedSeq[Vector[_3D]]](indexedSeqFormat(vector3DFormat))

    SurfacePointProperty(triangulation, deformation)

  }

  /**
   * Renders each scale of the deformation three ways and writes the images plus the projected
   * mesh.
   */
  def main(args: Array[String]) {
    scalismo.initialize()

    val modelShadows = {
      val modelURI = new URI("file:///home/user01/work/gamma-correct-shadow-correct/model/basel_synthetic_l7_bfm_pca_shadow_corrected.h5")
      MoMoIO.read(modelURI).get
    }

    val transferModelRenderer = {
      val transferModelFn = new File("fit/models/transfer_basel_synthetic_l7_bfm_nTraining_432_shOrder_3_shadowCorrected.h5")
      val transferModel = readTransferModel(transferModelFn).get
      DefaultRenderingModel.withLinearTransferModel(modelShadows, transferModel)
    }

    val momoRenderer = {
      val modelURI = new URI("file:///home/user01/work/gamma-correct/model/basel_synthetic_l7_bfm_pca.h5")
      val model = MoMoIO.read(modelURI).get
      MoMoRenderer(model)
    }

    // Partially applied mesh renderer with a transparent black background. It takes the parameters
    // plus an explicit shape and color, which lets it render a mesh directly.
    val prtRenderer = DefaultRenderingModel.getMeshRenderer(RGBA.BlackTransparent) _

    // The deformation is applied to the neutral model's mean shape, so expression is not part of
    // the deformed base.
    val meanMesh = modelShadows.neutralModel.mean.shape
    val deformationProperty = loadAgeDeformation(modelShadows.neutralModel.mean.shape.triangulation)

    def age(a : Double) : Unit = {

      val init = RenderParameter.defaultSquare.withEnvironmentMap(EnvironmentMaps.Shadow.noseShadow)
      val face = ageParam(init, modelShadows, meanMesh, deformationProperty)(a)

      val rendering = transferModelRenderer.renderImage(face)

      // Redone against the no-shadow renderer's own model, so that face uses that model's mean
      // color and basis, not the shadow model's.
      val faceNoShadows = ageParam(init, momoRenderer.model, meanMesh, deformationProperty)(a)
      val renderingNoShadows = momoRenderer.renderImage(faceNoShadows)

      // Instance of the shadow model at the truncated coefficients. It feeds the full PRT
      // rendering and is also saved as a .msh.gz mesh.
      val projected = modelShadows.instance(face.momo.coefficients)
      val renderingFullPRT = prtRenderer(face,projected.shape,projected.color)

      PixelImageIO.write(RGBsRGBConversion.toSRGB(rendering), new File(s"/home/user01/tmp/ageDeformation_$a.png"))(BufferedImageConverter.ConverterRGBA).get
      PixelImageIO.write(RGBsRGBConversion.toSRGB(renderingNoShadows), new File(s"/home/user01/tmp/ageDeformation_noShadows_$a.png"))(BufferedImageConverter.ConverterRGBA).get
      PixelImageIO.write(RGBsRGBConversion.toSRGB(renderingFullPRT), new File(s"/home/user01/tmp/ageDeformation_full_prt_$a.png"))(BufferedImageConverter.ConverterRGBA).get
      MSHMeshIO.write(projected,new File(s"/home/user01/tmp/ageDeformation_projected_$a.msh.gz")).get
      ()
    }

    // A scale of 20 is rendered here and again as the loop's first value, writing the same files
    // twice.
    age(20.0d)

    // The loop covers 20, 30, 40, 50, 60 and 70; until excludes 80.
    for(a <- 20 until 80 by 10) {
      age(a.toDouble)
    }
  }

}

/**
 * Renders one expression mesh under top-down plus ambient light with the transfer, local and full
 * PRT renderers and writes three images to /tmp.
 */
object ExpressionExample {

  def main(args: Array[String]) {
    scalismo.initialize()

    val modelShadows = {
      MoMoIO.read(new File("/home/user01/work/gamma-correct-shadow-correct/model/basel_synthetic_l7_bfm_pca_shadow_corrected.h5")).get
    }

    val transferModelRenderer = {
      val transferModelFn = new File("fit/models/transfer_basel_synthetic_l7_bfm_nTraining_432_shOrder_3_shadowCorrected.h5")
      val transferModel = readTransferModel(transferModelFn).get
      DefaultRenderingModel.withLinearTransferModel(modelShadows, transferModel)
    }

    val momoRenderer = {
      val model = MoMoIO.read(new File("/home/user01/work/gamma-correct/model/basel_synthetic_l7_bfm_pca.h5")).get
      MoMoRenderer(model)
    }

    // The second .get requires the mesh file to carry vertex colors, otherwise it throws.
    val expressionMesh = MSHMeshIO.read(new File("/home/user01/DriveBox/DriveBox/PhD/paper/prt/data/expressionHandmade.msh.gz")).get.vertexColorMesh.get
    // The face is kept at up to 100 coefficients per part. inst is the shadow model's instance at
    // those coefficients and is used only for the full PRT image.
    val coeff = Grafiken.coeffCutoff(modelShadows)(expressionMesh,100,100,100)
    val inst = modelShadows.instance(coeff.coefficients)

    // Adds half of a top-lit light to ambient white band by band. zipAll pads the shorter
    // coefficient list with zero vectors so the bands line up: with lists of 9 and 1 entries, the
    // result has 9 entries. Only the first entry sums both lists, and the others are half the
    // directed light.
    val illum = {
      val brightTop = EnvironmentMaps.makeBrightIlluminationDirected(Vector(0.0d,1.0d,0.0d))
      val ambient = SphericalHarmonicsLight.ambientWhite
      SphericalHarmonicsLight(brightTop.coefficients.zipAll(ambient.coefficients, Vector(0.0, 0.0, 0.0), Vector(0.0, 0.0, 0.0)).map { case (a, b) => a * 0.5 + b})
    }

    // Both the transfer and local renderers receive the same truncated coefficients, so their
    // images differ only in how each renders them.
    val face = RenderParameter.defaultSquare.
      withMoMo(coeff).
      withEnvironmentMap(illum)

    {
      val renderingShadows = transferModelRenderer.renderImage(face)
      PixelImageIO.write(RGBsRGBConversion.toSRGB(renderingShadows), new File("/tmp/expression_top_rendering_shadows.png"))(BufferedImageConverter.ConverterRGBA).get
    }

    {
      val renderingNoShadows = momoRenderer.renderImage(face)
      PixelImageIO.write(RGBsRGBConversion.toSRGB(renderingNoShadows), new File("/tmp/expression_top_rendering_noshadows.png"))(BufferedImageConverter.ConverterRGBA).get
    }

    println(".")

    {
      // The full PRT renderer takes the mesh explicitly, so it renders the shadow model's
      // instance, not the parameters' coefficients.
      val prtRenderer = DefaultRenderingModel.getMeshRenderer(RGBA.BlackTransparent) _
      val renderingFullPRT = prtRenderer(face, inst.shape, inst.color)
      PixelImageIO.write(RGBsRGBConversion.toSRGB(renderingFullPRT), new File("/tmp/expression_top_rendering_full_prt.png"))(BufferedImageConverter.ConverterRGBA).get
    }

  }

}

/**
 * Times three renderers on the same random faces: the first two with the parallel collections
 * limited to one thread, then exact PRT with six.
 */
object Performance {

  /**
   * Uses reflection to replace the private defaultTaskSupport field of the
   * scala.collection.parallel package object with a fork-join pool of numThreads threads. Parallel
   * collections that fall back on the default task support then run on that pool. The .get throws
   * if the field is not found under that name.
   */
  def setParallelismGlobally(numThreads: Int) = {
    val parPkgObj = scala.collection.parallel.`package`
    val defaultTaskSupportField = parPkgObj.getClass.getDeclaredFields.find(_.getName == "defaultTaskSupport").get
    defaultTaskSupportField.setAccessible(true)
    defaultTaskSupportField.set(parPkgObj, new ForkJoinTaskSupport(new ForkJoinPool(numThreads)))
  }

  def main(args: Array[String]) {
    scalismo.initialize()

    val modelShadows = MoMoIO.read(new URI("file:///home/user01/work/gamma-correct-shadow-correct/model/basel_synthetic_l7_bfm_pca_shadow_corrected.h5")).get

    val transferModelFn = new File("fit/models/transfer_basel_synthetic_l7_bfm_nTraining_432_shOrder_3_shadowCorrected.h5")
    val transferModel = LinearTransferModelIO.readTransferModel(transferModelFn).get
    val transferModelRenderer = DefaultRenderingModel.withLinearTransferModel(modelShadows, transferModel)

    // The cast throws ClassCastException unless the file holds a model without expressions. The
    // benchmark needs the separate shape and color parts for sampling.
    val model = MoMoIO.read(new URI("file:///home/user01/work/gamma-correct/model/basel_synthetic_l7_bfm_pca.h5")).get.asInstanceOf[MoMoBasic]

    val momoRenderer = MoMoRenderer(model)
    val prtRenderer = DefaultRenderingModel.withExactTransfer(modelShadows)

    val rnd = Random(1000)

    println("starting benchmark...")

    setParallelismGlobally(1)

    // Samples shape and color coefficients from the model's own distributions and leaves
    // expression at zero.
    def randomParam() = {
      val shp = model.shape.coefficientsDistribution.sample()(rnd)
      val col = model.color.coefficientsDistribution.sample()(rnd)
      val coeff = model.zeroCoefficients.copy(shape = shp, color = col)
      RenderParameter.defaultSquare
        .withMoMo(MoMoInstance(coeff.shape.toArray.toIndexedSeq, coeff.color.toArray.toIndexedSeq, coeff.expression.toArray.toIndexedSeq, new URI("")))
    }

    // Builds 20 random faces before any timing starts, so sampling is not part of the measured
    // time.
    val params = for (i <- 0 until 20) yield randomParam()

    {
      // Runs a garbage collection and pauses before timing, so leftover allocation from earlier
      // steps is less likely to fall inside the measured block.
      System.gc()
      Thread.sleep(5000)
      val result = time("momo renderer 10x 1 core:"){params.map(p => momoRenderer.renderImage(p))}
    }

    {
      System.gc()
      Thread.sleep(5000)
      val result = time("momo-prt renderer 10x 1 core:"){params.map(p => transferModelRenderer.renderImage(p))}
    }

    // The exact-transfer renderer is timed only after switching to six threads, on two renders of
    // the first face.
    setParallelismGlobally(6)

    {
      System.gc()
      val result = time("prt renderer 1x 6 cores:"){for (i <- 0 until 2) yield prtRenderer.renderImage(params(0))}
    }

  }

}

/**
 * Renders a stored fit with and without shadow modelling at three yaw angles, plus an aged version
 * of it, into a directory of slide images.
 */
object VortragApril {

  def visualiseReconstruction(): Unit = {
    // Lazy, so the model is read at its first use in visualizeShadowFit, which comes after
    // scalismo.initialize() below.
    lazy val modelShadows = MoMoIO.read(new File("/home/user01/work/gamma-correct-shadow-correct/model/basel_l7_face12_pca_shadow_corrected.h5")).get

    lazy val transferModelRenderer = {
      val transferModelFn = new File("fit/models/transfer_l7_face12_shOrder_3_shadowCorrect.h5")
      val transferModel = readTransferModel(transferModelFn).get
      // The transfer renderer is wrapped by cached(5) before use.
      DefaultRenderingModel.withLinearTransferModel(modelShadows, transferModel).cached(5)
    }

    val outbase = new File("/home/user01/DriveBox/DriveBox/PhD/vortraege/20170426Labmeeting/images/")

    val bounces = 1

    scalismo.initialize() // need to initialize the Scalismo library

    val model = MoMoIO.read(new File("/home/user01/work/gamma-correct/model/basel_l7_face12_pca.h5")).get
    val moMoRenderer = MoMoRenderer(model)

    // Keeps the fit but sets the yaw and zeroes roll and pitch, giving a level, frontal pose at
    // yaw 0.0.
    def setYawResetRest(fit : RenderParameter, yaw : Double) = {
      fit.copy(pose = fit.pose.copy(yaw = yaw, roll = 0.0, pitch = 0.0))
    }

    // Renders the posed fit and names the file prefix, underscore, then the Double text of the
    // yaw, so yaw 0.0 gives prefix_0.0.png.
    def renderYaw(yaw : Double, renderer : ParametricImageRenderer[RGBA], namePrefix : String, fit : RenderParameter): Unit = {
      val rendering = renderer.renderImage(setYawResetRest(fit,yaw))
      PixelImageIO.write(RGBsRGBConversion.toSRGB(rendering), new File(outbase, namePrefix + "_" + yaw + ".png"))(BufferedImageConverter.ConverterRGBA).get
    }

    // Ages a fitted face whose model has fewer vertices than the mesh the deformation belongs to.
    // The mask keeps the reference vertices with nonzero entries. pointBackMap then maps each
    // fitted-model vertex to its reference vertex, where the deformation vector is looked up. This
    // needs the masked reference and the model to share vertex count and order. All three files
    // are read again on every call.
    def ageMesh(fit : RenderParameter, model : MoMo, a : Double): VertexColorMesh3D = {
      val deformationReference = MSHMeshIO.read(new File("/home/user01/work/gamma-correct-shadow-correct/reference/mean2012_l7_bfm.msh.gz")).get.triangleMesh
      val deformation = AgeDeformation.loadAgeDeformation(deformationReference.triangulation)
      val mesh = model.instance(fit.momo.coefficients)
      val mask = GravisArrayIO.read[Int](new File("/home/user01/work/gamma-correct-shadow-correct/mask/face12_l7_in_bfm_l7.mask")).get.toIndexedSeq
      val maskedMesh = MeshOperations.maskPoints(deformationReference, ptid => mask(ptid.id) != 0)

      val transformedPoints = mesh.shape.pointSet.pointsWithId.map { case (pt, id) =>
        pt + a *: deformation.atPoint(maskedMesh.pointBackMap(id))
      }.toIndexedSeq

      val deformedMesh = TriangleMesh3D(transformedPoints, mesh.shape.triangulation)
      VertexColorMesh3D(deformedMesh, mesh.color)
    }

    // Projects the aged mesh to 50 shape, 50 color and 5 expression coefficients, renders it with
    // the fit's other parameters and writes prefix_age.png; an age of 20 gives _20.0.png.
    def renderAged(fit : RenderParameter, renderer : ParametricImageRenderer[RGBA], model : MoMo, age : Double, prefix : String): Unit = {
      val meshAged = ageMesh(fit, model, age)
      val coeff = Grafiken.coeffCutoff(model)(meshAged,50,50,5)
      val agedParam = fit.withMoMo(MoMoInstance(coeff.shape,coeff.color,coeff.expression,new URI("")))
      val agedRendering = renderer.renderImage(agedParam)
      PixelImageIO.write(RGBsRGBConversion.toSRGB(agedRendering), new File(outbase, prefix + "_" + age + ".png"))(BufferedImageConverter.ConverterRGBA).get
    }

    // Loads the best fit made without shadow modelling, renders it as fitted, at yaw 0 and ±π/6,
    // and aged by 20 from a frontal pose.
    def visualizeNoShadowFit(): Unit = {
      val base = new File("/mnt/user01/momo-prt/fits/shadows_histbg_100lightsamples_190pc_2048/32524452_l7_face12_shOrder_3_noShadows/")
      val rps = new java.io.File(base, "fit-best.rps")
      val fit = RenderParameterIO.read(rps).get

      val rendering = moMoRenderer.renderImage(fit)
      PixelImageIO.write(RGBsRGBConversion.toSRGB(rendering), new File(outbase, "federer_fit.png"))(BufferedImageConverter.ConverterRGBA).get

      renderYaw(0.0, moMoRenderer, "federer_fit_", fit)

      renderYaw(+math.Pi/6.0, moMoRenderer, "federer_fit_", fit)
      renderYaw(-math.Pi/6.0, moMoRenderer, "federer_fit_", fit)

      renderAged(setYawResetRest(fit,0.0), moMoRenderer, moMoRenderer.model, 20, "federer_aged")
    }

    // Same sequence for the fit made with shadow optimisation, using the transfer renderer and the
    // shadow model for aging.
    def visualizeShadowFit(): Unit = {
      val base = new File("/mnt/user01/momo-prt/fits/shadows_histbg_100lightsamples_190pc_2048/32524452_l7_face12_shOrder_3_withShadowOpt_shadowCorrected/")
      val rps = new java.io.File(base, "fit-best.rps")
      val fit = RenderParameterIO.read(rps).get

      val rendering = transferModelRenderer.renderImage(fit)
      PixelImageIO.write(RGBsRGBConversion.toSRGB(rendering), new File(outbase, "federer_fit_shadow.png"))(BufferedImageConverter.ConverterRGBA).get

      renderYaw(0.0, transferModelRenderer, "federer_fit_shadow", fit)

      renderYaw(+math.Pi/6.0, transferModelRenderer, "federer_fit_shadow", fit)
      renderYaw(-math.Pi/6.0, transferModelRenderer, "federer_fit_shadow", fit)

      renderAged(setYawResetRest(fit,0.0), transferModelRenderer, modelShadows, 20.0, "federer_aged_shadow")
    }

    visualizeNoShadowFit()
    visualizeShadowFit()
  }

  def main(args: Array[String]) {

    visualiseReconstruction()
    // Exits the JVM explicitly with status 0 once rendering is done.
    sys.exit()
  }

}

/**
 * Renders four faces that differ only in their first three shape coefficients. Each is rendered as
 * plain mean-colored shape and as exact PRT under nose-shadow light, into /tmp.
 */
object Uebersicht {

  def main(args: Array[String]) {
    scalismo.initialize() // need to initialize the Scalismo library

    val modelShadows = MoMoIO.read(new URI("file:///home/user01/work/gamma-correct-shadow-correct/model/basel_synthetic_l7_bfm_pca_shadow_corrected.h5")).get
    val transferModel = {
      val transferModelFn = new File("fit/models/transfer_basel_synthetic_l7_bfm_nTraining_432_shOrder_3_shadowCorrected.h5")
      LinearTransferModelIO.readTransferModel(transferModelFn).get
    }

    val transferModelRenderer = DefaultRenderingModel.withLinearTransferModel(modelShadows, transferModel)

    val model = MoMoIO.read(new URI("file:///home/user01/work/gamma-correct/model/basel_synthetic_l7_bfm_pca.h5")).get
    val moMoRenderer = MoMoRenderer(model)

    // Exact-transfer renderer on the shadow model's neutral part, matching the neutral instances
    // rendered below.
    val prtRenderer = DefaultRenderingModel.withExactTransfer(modelShadows.neutralModel)

    // 440×440 image, one metre away, turned to yaw 0.5.
    val param = RenderParameter.defaultSquare.
      forImageSize(440,440).
      copy(pose = Pose.away1m.copy(yaw=0.5))

    // Each face sets only the first three shape coefficients, for example (2, -6, 0), with zero
    // color and no expression. Their difference is visible purely in shape.
    val p0 = param.withMoMo(MoMoInstance(IndexedSeq(2.0, -6.0, 0.0), IndexedSeq(0.0, 0.0, 0.0), IndexedSeq.empty, new URI("")))
    val p1 = param.withMoMo(MoMoInstance(IndexedSeq(2.0, 0.0, 0.0), IndexedSeq(0.0, 0.0, 0.0), IndexedSeq.empty, new URI("")))
    val p2 = param.withMoMo(MoMoInstance(IndexedSeq(0.0, 6.0, 0.0), IndexedSeq(0.0, 0.0, 0.0), IndexedSeq.empty, new URI("")))
    val p3 = param.withMoMo(MoMoInstance(IndexedSeq(0.0, 0.0, -6.0), IndexedSeq(0.0, 0.0, 0.0), IndexedSeq.empty, new URI("")))

    val params =  IndexedSeq(p0,p1,p2,p3)

    {
      // Draws the neutral-model shape with the mean vertex colors and no lighting; pixels the face
      // does not cover become transparent black.
      def renderShape(param : RenderParameter) = {
        val face = modelShadows.neutralModel.instance(param.momo.coefficients)
        ParametricRenderer.renderPropertyImage(param,face.shape,modelShadows.mean.color).map{_.getOrElse(RGBA.BlackTransparent)}
      }

      // For index i it writes /tmp/00000_overview_i_shape.png and then the matching _simulated
      // image, printing a dot between them as progress.
      for ((p,i) <- params.zipWithIndex) {
        val r = renderShape(p)
        PixelImageIO.write(RGBsRGBConversion.toSRGB(r), new File(s"/tmp/00000_overview_${i}_shape.png"))(BufferedImageConverter.ConverterRGBA).get
        print(".")
        val simulated = p.withEnvironmentMap(EnvironmentMaps.Shadow.noseShadow)

        {
          val renderingPRT = prtRenderer.renderImage(simulated)
          PixelImageIO.write(RGBsRGBConversion.toSRGB(renderingPRT), new File(s"/tmp/00000_overview_${i}_simulated.png"))(BufferedImageConverter.ConverterRGBA).get
        }

      }
    }

  }

}
