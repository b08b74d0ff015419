/*
 * Builds a browsable overview of face-model fit results: for each fit subfolder it re-renders the
 * stored best parameters with one of two models, writes several comparison images beside the
 * target, and prints a depth measure and an image error. Shadow-corrected folders use the shadow
 * model with a linear transfer renderer, and other folders use the plain model renderer.
 * Subfolders that differ only by their variant suffix are paired in a shared map, and each
 * complete pair becomes one row of an index.html page. The main loop regenerates everything every
 * three minutes.
 */
package faces.paper.fit

import java.io.{File, PrintWriter}
import java.net.URI

import faces.paper.figures.IlluminationUI.padSH
import faces.paper.model.{DefaultRenderingModel, LinearTransferModelIO}
import scalismo.faces.image.PixelImage
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.io.{MoMoIO, PixelImageIO, RenderParameterIO}
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.parameters.{DirectionalLight, MoMoInstance, Pose, RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.sampling.face.{MoMoRenderer, ParametricImageRenderer}
import faces.paper.utils.RGBsRGBConversion
import scalismo.faces.parameters.ParametricRenderer
import scalismo.geometry.{Point, Vector3D}
import scalismo.mesh.{ConstantProperty, SurfacePointProperty, TriangleMesh3D}

import scala.util.Try

object GenerateOverview {

  /**
   * Each pixel is taken from the image domain, so the background must cover at least that area;
   * the render is blended over the background pixel at the same coordinate, then converted back to
   * RGBA.
   */
  def withBackground(image: PixelImage[RGBA], background: PixelImage[RGBA]): PixelImage[RGBA] = {
    val overlayed = PixelImage(image.domain, (x, y) => background(x,y).toRGB.blend(image(x,y)))
    overlayed.map(_.toRGBA)
  }

  /**
   * Gamma conversion happens before compositing, so the target background is not converted; the
   * target read uses get and throws if target.png is missing or unreadable.
   */
  def renderBest(rnd: ParametricImageRenderer[RGBA], withGamma: Boolean, param: RenderParameter)(dir: File): PixelImage[RGBA] = {
    val image = if (withGamma) RGBsRGBConversion.toSRGB(rnd.renderImage(param)) else rnd.renderImage(param)
    val background = PixelImageIO.read[RGBA](new File(dir, "target.png")).get
    withBackground(image, background)
  }

  /**
   * Averages the straight-line distance of two fixed vertex pairs; for example, distances 3.0 and
   * 5.0 give 4.0, and the mesh must contain all four indices.
   */
  def nasoLabialDepth(mesh: TriangleMesh3D): Double = {
    def diff(outerId: Int, innerId: Int): Double = {
      val outer = mesh.position.atPoint(outerId)
      val inner = mesh.position.atPoint(innerId)
      (outer - inner.toVector).toVector.norm
    }
    val leftDepth = diff(12976, 12337)
    val rightDepth = diff(4068, 4722)
    (leftDepth + rightDepth) / 2.0
  }

  def default(r: RenderParameter) = r

  /**
   * Swaps the fitted environment light for plain white ambient light, padded through padSH to 9,
   * so the render shows colour without shading from the fit.
   */
  def mkAmbient(r: RenderParameter) = r.withEnvironmentMap(padSH(SphericalHarmonicsLight.ambientWhite,9))

  /**
   * Drops the environment map for one fixed directional light and resets the camera and pose, so
   * every fit is shown from the same view regardless of its fitted camera.
   */
  def mkFrontal(r: RenderParameter) = {
    r.withDirectionalLight(DirectionalLight(RGB(0.1), RGB(0.9), Vector3D(-0.5, 0.0, 1.0), RGB(0.05))).noEnvironmentMap
      .copy(camera = r.camera.copy(focalLength = 10.0, principalPoint = Point(0, 0)), pose = Pose.away1m)
  }

  def mkFrontalPose(r: RenderParameter) = {
    r.copy(pose = Pose.away1m)
  }

  /**
   * Writes two images: the fitted colour on the mean shape under ambient light, and the fitted
   * light on a neutral colour; the returned Try is that of the second write only.
   */
  def albedoImages(rnd: ParametricImageRenderer[RGBA], param: RenderParameter, d: File): Try[Unit] = {
    RenderParameter.defaultSquare.fitToImageSize(512, 512)
    // Shape coefficients are all zeros, the expression is a fixed vector and only the colour comes
    // from the fit, so differences between fits show up as albedo alone.
    val targetAmbientLight = rnd.renderImage(
      mkFrontalPose(
        mkAmbient( // ambient lighting to show albedo
          param.withMoMo(MoMoInstance(
            shape = IndexedSeq.fill(param.momo.shape.length)(0.0), // mean shape
            expression =
              IndexedSeq(-0.8753053954340233, -0.723130202878916, 0.49888974547039583, -1.7190954646018646, 0.8116663529049797),
            color = param.momo.color,
            modelURI = new URI("")
          ))
        ))
        .fitToImageSize(512, 512)
        .withCamera(RenderParameter.defaultSquare.camera.copy(focalLength = 10f, principalPoint = Point(0, 0)))
        .fitToImageSize(param.imageSize.width, param.imageSize.height)
    )
    PixelImageIO.write(RGBsRGBConversion.toSRGB(targetAmbientLight), new File(d, s"fit-best-Albedo.png"))

    // padTo fills with zeros up to the fitted length; for example, 2 default values and a fitted
    // length of 5 give 2 values followed by 3 zeros, and shape, pose and light stay as fitted.
    val paddedColor = RenderParameter.defaultSquare.momo.color.padTo(param.momo.color.length, 0.0)
    val targetMeanColor = rnd.renderImage(
      param.withMoMo(param.momo.copy(color = paddedColor))
    )
    PixelImageIO.write(RGBsRGBConversion.toSRGB(targetMeanColor), new File(d, s"fit-best-Light.png"))
  }


  def main(args: Array[String]) {
    scalismo.initialize()

    val modelShadows = MoMoIO.read(new File("/home/jdoe/work/gamma-correct-shadow-correct/model/basel_l7_face12_pca_shadow_corrected.h5")).get
    val transferModelFn = new File("fit/models/transfer_l7_face12_shOrder_3_shadowCorrect.h5")
    val transferModel = LinearTransferModelIO.readTransferModel(transferModelFn).get

    val model = MoMoIO.read(new File("/home/jdoe/work/gamma-correct/model/basel_l7_face12_pca.h5")).get

    // Renders with the shadow-corrected model plus the transfer model; it is used only for
    // shadow-corrected folders.
    val rndShadows = DefaultRenderingModel.withLinearTransferModel(modelShadows, transferModel).cached(5)
    val rndNoShadows = MoMoRenderer(model)

    // Never exits: the overview is rebuilt from scratch every 180000 ms, picking up fits added
    // meanwhile.
    while(true){
      val dir = new File("/home/jdoe/work/fits-shadow-experiment/stock_histbg_100lightsamples_190pc_2048")
      generateOverview(dir)
      Thread.sleep(3 * 60 * 1000)
    }

    def generateOverview(dir: File) = {
      val idFitMapping = scala.collection.mutable.Map[String,(Option[File], Option[File])]()
      // Subfolders are processed in parallel, so printed lines interleave and map updates need the
      // lock below.
      dir.listFiles().sorted.par.foreach { d =>
        println(d)
        val sample = new File(d, "fit-best.rps")
        val sampleImage = new File(d, "fit-best.png")
        val paramF = RenderParameterIO.read(sample)
        // Folders without a readable parameter file are skipped and never reach the map or the
        // page.
        if (sample.exists && paramF.isSuccess) {
          val param = paramF.get

          // render best fit
          val (mesh, img) = if (d.getName.endsWith("_shadowCorrected")) {
            // Overwrites fit-best.png with a fresh render over the target, then writes the
            // ambient, albedo, light and shape images into the same folder.
            val imgS = renderBest(rndShadows, withGamma = true, param)(d)
            PixelImageIO.write(imgS, new File(d, s"fit-best.png")).get
            val imgS1 = renderBest(rndShadows, withGamma = true, mkAmbient(param))(d)
            PixelImageIO.write(imgS1, new File(d, s"fit-best-ambient.png")).get
            albedoImages(rndShadows,param,d)
            val mesh = modelShadows.instance(param.momo.coefficients)

            // render fitted shape with constant grey color
            val meshR = VertexColorMesh3D(mesh.shape, SurfacePointProperty.averagedPointProperty(ConstantProperty(mesh.shape.triangulation, RGBA(0.5))))
            // The grey constant colour and the fixed frontal setup isolate the fitted shape from
            // colour and lighting.
            val render = ParametricRenderer.renderParameterVertexColorMesh(mkFrontal(param), meshR)
            PixelImageIO.write(RGBsRGBConversion.toSRGB(render), new File(d, s"fit-best-shape.png"))

            (mesh, imgS)
          } else {
            // Same sequence as the shadow branch, but rendered with the plain model and renderer.
            val imgNS = renderBest(rndNoShadows, withGamma = true, param)(d)
            PixelImageIO.write(imgNS, new File(d, s"fit-best.png")).get
            val imgS = renderBest(rndNoShadows, withGamma = true, mkAmbient(param))(d)
            PixelImageIO.write(imgS, new File(d, s"fit-best-ambient.png")).get
            albedoImages(rndNoShadows,param,d)
            val mesh = model.instance(param.momo.coefficients)

            // render fitted shape with constant grey color
            val meshR = VertexColorMesh3D(mesh.shape, SurfacePointProperty.averagedPointProperty(ConstantProperty(mesh.shape.triangulation, RGBA(0.5))))
            val render = ParametricRenderer.renderParameterVertexColorMesh(mkFrontal(param), meshR)
            PixelImageIO.write(RGBsRGBConversion.toSRGB(render), new File(d, s"fit-best-shape.png"))

            (mesh, imgNS)
          }
          // analysis
          val depth = nasoLabialDepth(mesh.shape)

          val target = PixelImageIO.read[RGBA](new File(d, "target.png")).get
          val imgerr = ImageError.calculate(img, target)
          // Strips the variant suffix so both variants share a key, e.g. abc_noShadows and
          // abc_withShadowOpt_shadowCorrected both give abc.
          val key = d.getName.replace("_noShadows","").replace("_withShadowOpt_shadowCorrected","")
          // the map is shared by the parallel loop
          idFitMapping.synchronized {
            // A first arrival stores its side alone; a second arrival fills its side only if the
            // other side is already set, so a repeat of the same side leaves the entry unchanged.
            if (d.getName.endsWith("_noShadows")) {
              if (!idFitMapping.contains(key)) {
                idFitMapping.update(key, (Some(sampleImage), None))
              }else if(idFitMapping(key)._2.isDefined){
                idFitMapping.update(key, (Some(sampleImage), Some(idFitMapping(key)._2.get)))
              }
            } else if (d.getName.endsWith("_shadowCorrected")) {
              if (!idFitMapping.contains(key)) {
                idFitMapping.update(key, (None, Some(sampleImage)))
              }else if(idFitMapping(key)._1.isDefined){
                idFitMapping.update(key, (Some(idFitMapping(key)._1.get), Some(sampleImage)))
              }
            }
          }

          // The printed tuple carries the folder name, the averaged depth of both sides and the
          // image error.
          println((d.getName, "nasolabial depth left: ",depth,imgerr))
        }
      }
      val sb: StringBuilder = new StringBuilder("<html><head></head><body>")
      // Only keys with both variants make a row: both best fits, the target, both shapes and both
      // albedo and light images, followed by the key.
      idFitMapping.filter(x => x._2._1.isDefined && x._2._2.isDefined).map { case (k,v) =>
        sb.append("<img src=\"" + v._1.get + "\">," +
          " <img src=\"" + v._2.get + "\">," +
          "<img src=\"" + new File(v._2.get.getParent, "target.png") + "\">, " +
          " <img src=\"" + new File(v._1.get.getParent, "fit-best-shape.png") + "\">," +
          " <img src=\"" + new File(v._2.get.getParent, "fit-best-shape.png") + "\">," +
          " <img src=\"" + new File(v._1.get.getParent, "fit-best-Albedo.png") + "\">," +
          " <img src=\"" + new File(v._1.get.getParent, "fit-best-Light.png") + "\">," +
          " <img src=\"" + new File(v._2.get.getParent, "fit-best-Albedo.png") + "\">," +
          " <img src=\"" + new File(v._2.get.getParent, "fit-best-Light.png") + "\">," +
          k +
          "<br>")
      }
      sb.append("</body></html>")
      // The page is written into the root folder and replaced on every round.
      new PrintWriter(new File(dir, "index.html")){write(sb.toString()); close()}
    }
  }
}
