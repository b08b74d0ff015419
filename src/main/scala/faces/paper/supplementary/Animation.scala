/*
 * Builds a supplementary video as numbered PNG frames plus LaTeX captions, then overlays the
 * captions onto the frames and widens the results. Animation.main drives it: renderMovie loads a
 * mesh, models and renderers, and generateSequence calls the seq* scene methods in a fixed order.
 * Each scene appends frames to one shared VideoFrameAccumulator and registers a caption at the
 * frame index where that caption starts. AnimationAtoms supplies parameter sequences (pose, light
 * rotation, aging, morphs) and image effects, and renders frames in parallel futures, indexing
 * each by the accumulator's running total so that file order matches sequence order. After
 * rendering, blendCaptions pairs each frame file with the latest caption at or before it and draws
 * the caption image onto the frame.
 */
package faces.paper.supplementary

import java.io.File
import java.net.URI

import breeze.linalg.DenseVector
import faces.paper.model.DefaultRenderingModel
import faces.paper.{ParameterUtils, figures}
import faces.paper.utils.RGBsRGBConversion
import faces.paper.utils.RGBsRGBConversion.RGBAExtension
import faces.render.prt.parametricrendering.techniques.parameters.LambertParameters
import faces.render.prt.parametricrendering.ParametricPrtMoMoRenderer
import faces.render.prt.transfermodelling.RenderingModel
import scalismo.faces.color.{ColorSpaceOperations, RGBA}
import scalismo.faces.image._
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.mesh.ColorNormalMesh3D
import scalismo.faces.momo.{MoMo, MoMoCoefficients}
import scalismo.faces.parameters.{ImageSize, MoMoInstance, ParametricRenderer, RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.render.Rotation3D
import scalismo.faces.sampling.face.{MoMoRenderer, ParametricImageRenderer}
import scalismo.geometry._
import scalismo.mesh.{MeshSurfaceProperty, SurfacePointProperty}

import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer
import scala.concurrent.{Await, Future}
import scala.language.postfixOps
import scala.reflect.ClassTag

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

/**
 * Collects rendered frames and writes them as PNG files named by frame index. Frames wait in a
 * buffer until it holds more than bufferSize entries; with bufferSize 0, as generateSequence
 * passes, each added frame is written at once. The running total is what callers use as the next
 * frame index.
 */
class VideoFrameAccumulator(path: File, filename: String, outputDomain: PixelImageDomain, bufferSize: Int = 32, offset: Int = 0) {
  /**
   * count is the frame index that goes into the file name, not a position in the buffer.
   */
  private case class Frame(image: PixelImage[RGBA], count: Int)

  /**
   * Guarded by its own monitor in addFrame and dumpFrames, because AnimationAtoms.render calls
   * addFrame from many futures at once.
   */
  private val frameBuffer = ListBuffer[Frame]()
  /**
   * Starts at offset and grows by one per added frame, buffered or already written, so it gives
   * the index the next appended frame should use.
   */
  private var total : Int = offset

  def apply(image: PixelImage[RGBA], frameCount: Int): Unit = addFrame(image, frameCount)

  /**
   * frameCount may arrive out of order from parallel renders. Only the file name depends on it,
   * and the buffer keeps arrival order.
   */
  def addFrame(frame: PixelImage[RGBA], frameCount: Int) {
    frameBuffer.synchronized {
      // A frame that already matches the output domain is kept as is; any other size is bilinearly
      // resampled to the output width and height before buffering.
      val image = if (outputDomain.size == (frame.width, frame.height)) {
        println("adding frame: " + frameCount)

        frame
      } else {
        frame.resample(outputDomain.width, outputDomain.height, InterpolationKernel.BilinearKernel).buffer
      }
      frameBuffer += Frame(image, frameCount)
      total += 1
      // The check runs after the append, so the buffer is flushed once it holds bufferSize + 1
      // frames, for example after 33 frames with the default of 32.
      if (frameBuffer.size > bufferSize)
        dumpFrames()
    }
  }

  /**
   * Writes every buffered frame, empties the buffer and returns how many frames were written. The
   * total is left unchanged, so frame numbering continues across flushes.
   */
  def dumpFrames(): Int = {
    frameBuffer.synchronized({
      frameBuffer.foreach(dumpFrame)
      val totalFrames = frameBuffer.size
      frameBuffer.clear()
      totalFrames
    })
  }
  def totalFrames = total
  /**
   * Drops buffered frames without writing them and restarts numbering at 0, not at offset.
   */
  def clear(): Unit ={
    frameBuffer.clear()
    total = 0
  }
  private def dumpFrame(frame: Frame) {
    // Produces names such as story-00000042.png for filename "story" and count 42; the eight-digit
    // zero padding keeps lexicographic order equal to frame order.
    val file = new File(path, f"$filename%s-${frame.count}%08d.png")
    // Frames are held in linear RGB and converted to sRGB only when written.
    PixelImageIO.write(RGBsRGBConversion.toSRGB(frame.image), file)
  }

}

import scalismo.faces.image.BufferedImageConverter.ConverterRGBA
/**
 * Maps a start frame index to caption text and writes one .tex file per caption as soon as it is
 * set. Animation uses the syntax a.caption(id) = text, which Scala rewrites to update.
 */
case class CaptionAccumulator(outDir : File, width : Int, prefix : String){
  private val data = collection.mutable.Map[Int, String]()

  /**
   * Setting the same id twice overwrites both the map entry and the .tex file, for example
   * caption-00000012.tex for prefix "caption" and id 12.
   */
  def apply(id : Int, text : String): Unit = {
    data(id) = text
    TexRenderer.render(TexRenderer.texCenter(text), new File(outDir, (prefix + "-%08d.tex").format(id)))

  }
  /**
   * Lets callers write accumulator(id) = text.
   */
  def update(id : Int, text : String): Unit = apply(id, text)

  /**
   * Turns every recorded .tex file into a PNG of the given width. apply must already have written
   * those .tex files.
   */
  def writeAllImages(): Unit ={
    data.foreach({case(id, text) =>
      TexRenderer.renderFile(outDir, (prefix + "-%08d.tex").format(id), (prefix + "-%08d.png").format(id), width)
    })
  }
  def toMap : Map[Int, String] = data.toMap
}
object CaptionAccumulator{
  /**
   * Rebuilds the id-to-file map from .tex files on disk, so captions can be processed in a later
   * step without the original accumulator.
   */
  def getCaptionsFromDir(captionDir : File, prefix : String): Map[Int,File] ={
    val captionImagesFn = captionDir.listFiles().filter(f => f.getName.startsWith(prefix + "-") && f.getName.endsWith(".tex") )
    val captions = collection.mutable.Map[Int, File]()
    captionImagesFn.foreach{imgFn =>
      // Recovers the id from the name, for example caption-00000012.tex becomes "00000012" and
      // then 12. A name whose remainder is not an integer makes toInt throw NumberFormatException.
      val id = imgFn.getName.replace(prefix + "-", "").replace(".tex", "").toInt
      captions.update(id, imgFn)
    }
    captions.toMap
  }
}
/**
 * Holds one CaptionAccumulator per named subsequence, each with the prefix prefix-name so their
 * file names stay apart.
 */
case class SubsequenceCaptionAccumulator(outDir : File, width : Int, prefix : String){
  val accs = collection.mutable.Map[String, CaptionAccumulator]()

  def addSubsequence(name : String): Unit ={
    accs(name) = new CaptionAccumulator(outDir, width, prefix + "-" + name)
  }
  /**
   * Throws NoSuchElementException for a name that addSubsequence has not registered.
   */
  def apply(name : String) = accs(name)
}

/**
 * Pairs the frame sink and the caption sink so each scene method can add frames and set the
 * caption for its first frame through one argument.
 */
case class CaptionedAccumulator(acc : VideoFrameAccumulator, caption : CaptionAccumulator)

object AnimationAtoms{
  /**
   * Rotates spherical-harmonics lighting by applying the same SH rotation matrix to each colour
   * channel's coefficient vector separately. The result has as many coefficients as the input, for
   * example 9 for bands 0 to 2.
   */
  def rotateSHL(shl: SphericalHarmonicsLight, t : Rotation3D) : SphericalHarmonicsLight = {
    val lightR = DenseVector(shl.coefficients.map(_.x).toArray)
    val lightG = DenseVector(shl.coefficients.map(_.y).toArray)
    val lightB = DenseVector(shl.coefficients.map(_.z).toArray)
    import faces.render.prt.numerics.SH.SHRotation
    val shRotation = SHRotation(t)

    val lightRotR = shRotation * lightR
    val lightRotG = shRotation * lightG
    val lightRotB = shRotation * lightB

    // Reassembles the three rotated channels into one RGB vector per coefficient index.
    val coeff = for(i <- 0 until lightR.length) yield Vector3D(lightRotR(i), lightRotG(i), lightRotB(i))
    SphericalHarmonicsLight(coeff)
  }
  /**
   * Blocks until all futures finish or t elapses; Await.ready throws TimeoutException on expiry.
   * Future.sequence keeps the input order, so the result lines up with frames regardless of
   * completion order.
   */
  def waitFor[T](frames : IndexedSeq[Future[T]], t : FiniteDuration): Future[IndexedSeq[T]] ={
    val framesFinished = Future.sequence(frames)
    Await.ready(framesFinished, t)
    framesFinished
  }
  /**
   * Renders all parameters in parallel on the global execution context and adds each image as it
   * finishes. It returns the images in input order and rethrows the first render failure through
   * .get.
   */
  def render(acc: VideoFrameAccumulator, frames: IndexedSeq[RenderParameter], renderer: RenderParameter => PixelImage[RGBA]) = {
    // Captured before any future starts, because the total grows while frames are added
    // concurrently; frame i is then always written as offset + i.
    val offset = acc.totalFrames
    val framesFinished = waitFor(
    frames.zipWithIndex.map { case (curParam, idx) =>
        Future {
          val rnd = renderer(curParam)
          acc.addFrame(rnd, idx+offset)
          rnd
        }
      },
      2 hours)

    // value.get is present because waitFor has already waited, and the second get rethrows a
    // failed render or returns the sequence.
    framesFinished.value.get.get
  }
  /**
   * Same indexing as render but on the calling thread, so frames are rendered and added strictly
   * in sequence.
   */
  def renderSerial(acc: VideoFrameAccumulator, frames: IndexedSeq[RenderParameter], renderer: RenderParameter => PixelImage[RGBA]) = {
    val offset = acc.totalFrames
    frames.zipWithIndex.map { case (curParam, idx) =>
          val rnd = renderer(curParam)
          acc.addFrame(rnd, idx+offset)
          rnd
        }
  }
  /**
   * Wipe transition: pixels whose row (or column if isRowwise is false) lies at or before l times
   * the height (or width) come from dest, later ones from source. With height 400 and l 0.25, the
   * cut is at 100, so rows 0 to 100 show dest and rows 101 to 399 show source.
   */
  def uncoverBlending[T: ClassTag](source: PixelImage[T], dest: PixelImage[T], l: Double, isRowwise: Boolean = true)(implicit ops: ColorSpaceOperations[T]): PixelImage[T] = {
    require(l <= 1.0 && l >= 0.0, "interpolation value must be on [0,1].")
    require(source.width == dest.width && source.height == dest.height, "size must match.")
    val t = if (isRowwise) l * source.height else l * source.width
    PixelImage(source.width, source.height,
      (x, y) => {
        val cmp = if (isRowwise) y else x
        if (cmp > t) source(x, y)
        else dest(x, y)
      })
  }
  /**
   * Draws a band of the given colour centred on the same cut position as uncoverBlending, so it
   * marks the wipe edge. With t = 100 and thickness 4, rows strictly between 98 and 102 (99, 100,
   * 101) are coloured.
   */
  def uncoverRuler[T: ClassTag](image: PixelImage[T], color: T, l: Double, isRowwise: Boolean = true, thinckness: Double): PixelImage[T] = {
    require(l <= 1.0 && l >= 0.0, "ruler position must be on [0,1].")
    val t = if (isRowwise) l * image.height else l * image.width
    PixelImage(image.width, image.height,
      (x, y) => {
        val cmp = if (isRowwise) y else x
        if (cmp > t - thinckness / 2.0 && cmp < t + thinckness / 2.0) color
        else image(x, y)
      })
  }
  /**
   * Linear cross-fade computed per pixel pair as b*l + a*(1-l): l = 0 gives source and l = 1 gives
   * target. The images are zipped, so they must share a size.
   */
  def blend(source: PixelImage[RGBA], target: PixelImage[RGBA], l: Double) = {
    require(l >= 0.0 && l <= 1.0)
    (source zip target).map({ case (a, b) => b * l + a * (1.0 - l) })
  }
  /**
   * Runs f(0) to f(n-1) as parallel futures, waiting at most 2 hours. Callers pass indices
   * precomputed from a saved total because concurrent addFrame calls would make reading
   * totalFrames inside f race.
   */
  def repeat(n: Int, f: Int => Unit): Unit ={
    waitFor((0 until n).map(i => Future{f(i)}), 2 hours).value.get.get
  }
  /**
   * The by-name argument is re-evaluated on each of the n iterations, one after another. A call
   * like repeat(3, acc.addFrame(img, acc.totalFrames)) therefore reads a fresh total each time and
   * writes three consecutive frames.
   */
  def repeat(n: Int, f : =>Unit):Unit ={(0 until n).map(i => f)}

  /**
   * One parameter set per yaw; everything except pose.yaw is copied from init.
   */
  def framesRotPose(init: RenderParameter, yaws: IndexedSeq[Double]): IndexedSeq[RenderParameter] ={
    yaws.zipWithIndex.map({ case (yaw, i) =>
      init.copy(pose = init.pose.copy(yaw = yaw))
    })
  }
  /**
   * Keeps the face and pose fixed and rotates only the environment light about the vertical (y)
   * axis by each yaw.
   */
  def framesRotLight(init: RenderParameter, yaws: IndexedSeq[Double]): IndexedSeq[RenderParameter] ={
    yaws.zipWithIndex.map({ case (yaw, i) =>
      val t = Rotation3D.fromEulerXYZ(0.0, yaw, 0.0)
      val rotatedLight = rotateSHL(init.environmentMap, t)
      init.withEnvironmentMap(rotatedLight)
    })
  }
  /**
   * The face shape is computed once from init's coefficients and shared by all ages. Each age's
   * parameters are then produced in a separate future, and the result keeps the order of ages.
   */
  def framesAge(init: RenderParameter, ages : IndexedSeq[Double], model : MoMo, deformationProperty : SurfacePointProperty[Vector[_3D]]): IndexedSeq[RenderParameter] ={
    val face = model.instance(init.momo.coefficients).shape
    val framesAge = waitFor(ages.zipWithIndex.map({ case (age, i) =>
      Future{figures.AgeDeformation.ageParam(init, model, face, deformationProperty)(age)}
    }), 2 hours)
    framesAge.value.get.get
  }
  /**
   * Interpolates linearly between two coefficient sets at each step l, where l = 0 gives source
   * and l = 1 gives destination.
   */
  def framesMorph(source : MoMoCoefficients, destination : MoMoCoefficients, steps : IndexedSeq[Double]): IndexedSeq[MoMoCoefficients] ={

    //pad coefficients, use larger dimension
    val ms = math.max(source.shape.length, destination.shape.length)
    val mc = math.max(source.color.length, destination.color.length)
    val me = math.max(source.expression.length, destination.expression.length)

    // Both sides are padded to the larger length per block, so vectors of different dimension can
    // be added; for example, 10 and 3 shape coefficients both become 10.
    val s = ParameterUtils.padCoeff(source, ms, mc, me)
    val d = ParameterUtils.padCoeff(destination, ms, mc, me)
    // For a shape entry 2.0 in source and -1.5 in destination, l = 0.25 gives 2.0*0.75 +
    // (-1.5)*0.25 = 1.125.
    steps.map(l => s * (1.0-l) + d * l)
  }
}

object RendererWithTexture{
  /**
   * Renders the model's shape for the given coefficients but replaces the model colour with a
   * fixed per-surface colour. Normals are recomputed from the shape's vertices.
   */
  case class MoMoRendererWithColor(momoRenderer : MoMoRenderer, color : MeshSurfaceProperty[RGBA]) extends ParametricImageRenderer[RGBA]{
    override def renderImage(parameters: RenderParameter): PixelImage[RGBA] = {
      val mesh = momoRenderer.model.instance(parameters.momo.coefficients)
      ParametricRenderer.renderParameterMesh(parameters, new ColorNormalMesh3D(mesh.shape, color, mesh.shape.vertexNormals), momoRenderer.clearColor)

    }
  }
  /**
   * Returns a copy of the transfer renderer whose parameter model applies the given colour as the
   * BRDF colour. Only DefaultRenderingModel is matched; any other renderModel makes the match
   * throw MatchError.
   */
  def TransferRendererWithColor(renderer : ParametricPrtMoMoRenderer[LambertParameters, Unit], color : MeshSurfaceProperty[RGBA]) ={
    val newRenderModel = renderer.renderModel match {
      case model: RenderingModel.DefaultRenderingModel[LambertParameters, Unit] =>
        val coloredParameterModel = model.parameterModel.withParameterModifier(_.withColoredBrdf(color))
        model.copy(parameterModel = coloredParameterModel)

    }
    renderer.copy(renderModel = newRenderModel)
  }
  /**
   * Applies the same colour substitution as TransferRendererWithColor; it is used for the
   * exact-transfer renderer, and its match has the same single case.
   */
  def FullySimluatedTransferMoMoRendererWithColor(renderer : ParametricPrtMoMoRenderer[LambertParameters, Unit], color : MeshSurfaceProperty[RGBA]) ={
    val newRenderModel = renderer.renderModel match {
      case model: RenderingModel.DefaultRenderingModel[LambertParameters, Unit] =>
        val coloredParameterModel = model.parameterModel.withParameterModifier(_.withColoredBrdf(color))
        model.copy(parameterModel = coloredParameterModel)
    }
    renderer.copy(renderModel = newRenderModel)
  }
}

object Animation {
  import AnimationAtoms._
  import RendererWithTexture._
  /**
   * Loads the scanned mesh, the shadow-corrected model and the linear transfer model, builds three
   * renderers that all use the scan's texture, then hands everything to generateSequence. maxAge
   * sets the last aging step, and sf scales every scene's frame count.
   */
  def renderMovie(outdir: File, targetSize: ImageSize, rulerColor: RGBA, framesName: String, captionsName: String, sf : Double): Unit = {
    val maxAge = 50

    val bgValue = RGBA.White
    val captionSize = "\\Huge"
    val smallerCaptionSize = "\\huge"

    // Must run before any scalismo IO or rendering below.
    scalismo.initialize()

    val fn = new File("/home/jdoe/work/Code/faces-scala-prt/resources/00445_20101220_05521_neutral.msh.gz")
    val mshIn = MSHMeshIO.read(fn).get.colorNormalMesh.get
    val mesh = new ColorNormalMesh3D(mshIn.shape, mshIn.color.map(_.linear), mshIn.shape.vertexNormals)
    // Two colourings of the same mesh: the raw linear texture for the local-only MoMo renderer and
    // a shadow-corrected one for both PRT renderers.
    val (texture, textureCorrected) = (mesh.color, faces.paper.model.IlluminationCorrection.shadowCorrectContinuous(mesh).color)

    val modelURI = new URI("file:///home/jdoe/work/gamma-correct-shadow-correct/model/basel_synthetic_l7_bfm_pca_shadow_corrected.h5")
    val modelShadows = MoMoIO.read(modelURI).get

    val transferModelFn = new File ("fit/models/transfer_basel_synthetic_l7_bfm_nTraining_432_shOrder_3_shadowCorrected.h5")

    import faces.paper.model.LinearTransferModelIO
    val transferModel = LinearTransferModelIO.readTransferModel(transferModelFn).get

    val transferModelRenderer = {
      // cached(5) and the white clear colour are set on the base renderer before the colour swap,
      // and the swap copies the renderer so they are kept.
      val renderer = DefaultRenderingModel.withLinearTransferModel(modelShadows, transferModel).cached(5).withClearColor(bgValue)
      TransferRendererWithColor(renderer, textureCorrected)
    }

    println(transferModelRenderer.clearColor)

    val momoRenderer = {
      val modelURI = new URI("file:///home/jdoe/work/gamma-correct/model/basel_synthetic_l7_bfm_pca.h5")
      val model = MoMoIO.read(modelURI).get
      // Local-illumination renderer built from a separate model file, with the raw texture rather
      // than the corrected one.
      MoMoRendererWithColor(MoMoRenderer(model, bgValue).cached(5), texture)
    }
    val prtRenderer = {
      // Exact-transfer renderer over the same shadow-corrected model; the comparison scenes treat
      // its output as the ground-truth reference.
      val fsr = DefaultRenderingModel.withExactTransfer(modelShadows)
      FullySimluatedTransferMoMoRendererWithColor(fsr, textureCorrected)
    }


    generateSequence(targetSize, modelShadows, bgValue, captionSize, transferModelRenderer, maxAge, sf, smallerCaptionSize, momoRenderer, prtRenderer, rulerColor, outdir, framesName, captionsName)
  }

  // draws fg over bg at (posx, posy), blending by the foreground alpha
  def overlay(bg : PixelImage[RGBA], fg : PixelImage[RGBA], posx : Int, posy : Int): PixelImage[RGBA] ={
    // The result always has bg's domain. With posx 50 and a foreground 100 pixels wide, columns 50
    // to 149 are taken from the foreground and the rest from bg.
    PixelImage(bg.domain, (x, y) =>
    if((x >= posx) && (y >= posy) && (x-posx < fg.width) && (y-posy < fg.height)){
      // A fully transparent foreground pixel keeps the background, a fully opaque one replaces it,
      // and partial alpha blends over the background's RGB and sets alpha to 1.
      val b = bg(x,y); val f = fg(x-posx, y-posy); if(f.a > 0)(if(f.a == 1.0) f else RGBA(b.toRGB.blend(f),1.0)) else b
    } else bg(x,y)
    )
  }

  /**
   * Needs the .tex caption files and story- frame PNGs already in captionDir. It writes new
   * composited frames and leaves the inputs in place.
   */
  def blendCaptions(captionDir : File, captionNamePrefix : String, outputNamePrefix : String): Unit ={
    val captions = CaptionAccumulator.getCaptionsFromDir(captionDir, captionNamePrefix)

    //batch-convert tex into png
    val maxSize = 750
    // Every caption is rasterised to a PNG next to its .tex file in parallel before any frame
    // reads it; without this, the later read of the .png would fail.
    AnimationAtoms.waitFor(captions.map{case(k,v) => Future{
      TexRenderer.renderFile(v.getParentFile, v.getName, v.getName.replace(".tex", ".png"), maxSize)
    }}.toIndexedSeq, 1 hour).value.get.get

    println(captions)
    // Each frame file is paired with the caption whose id is the largest one not above the frame's
    // number.
    val ftoc = frameToCaption(captions, captionDir).toIndexedSeq

    AnimationAtoms.waitFor(ftoc.map { case (frame, cap) =>
      Future {
        val imgFrame = PixelImageIO.read[RGBA](frame).get

        val imgCap = PixelImageIO.read[RGBA](new File(cap.getAbsolutePath.replace(".tex", ".png"))).get

        // Centres the caption horizontally; if the caption is wider than the frame this margin is
        // negative.
        val leftMargin = ((imgFrame.width - imgCap.width) / 2.0).toInt
        // The caption's top edge sits at 84% of the frame height, for example row 1260 in a
        // 1500-pixel frame.
        val overl = overlay(imgFrame, imgCap, leftMargin, (0.84 * imgFrame.height).toInt)
        // story-00000045.png with prefix storyWithCaption becomes storyWithCaption-00000045.png;
        // write errors surface through get.
        PixelImageIO.write(overl, new File(frame.getParent, outputNamePrefix + "-" + frame.getName.replace("story-", ""))).get
      }
    }, 1 hour).value.get.get
  }

  /**
   * For each id found in the directory, places the momo- image left of the momo-prt- image and
   * writes them as momoprt-comparison-id.png. Every id must have both files, or the read's get
   * throws.
   */
  def concatFrames(dir : File): Unit ={
    // Groups by the part after the last dash, so momo-7.png and momo-prt-7.png share the key 7, as
    // do any other files with that suffix.
    val files = dir.listFiles().toIndexedSeq.groupBy(f => f.getName().replace(".png", "").split("-").last)
    println(files)
    files.foreach({case(id, _) =>
      val imgMoMoPRT = PixelImageIO.read[RGBA](new File(dir, "momo-prt-" + id + ".png")).get
      val imgMoMo = PixelImageIO.read[RGBA](new File(dir, "momo-" + id + ".png")).get
      val joined = PixelImageOperations.stitchHorizontal(IndexedSeq(imgMoMo, imgMoMoPRT))

      PixelImageIO.write(joined, new File(dir, "momoprt-comparison-" + id + ".png"))
    })

  }

  /**
   * Places img horizontally centred and at the top of a canvas filled with bgValue; for example, a
   * 1000-wide image on a 2000-wide canvas starts at x = 500.
   */
  def insetCentral(img : PixelImage[RGBA], targetSize : ImageSize, bgValue : RGBA): PixelImage[RGBA] ={
    val empty = ImageBuffer.makeConstantBuffer(targetSize.width, targetSize.height, bgValue).toImage
    val left = (targetSize.width - img.width)/2
    PixelImageOperations.insetImage(empty, img, left, 0)
  }

  /**
   * Makes each matching PNG twice as wide with bgValue margins, in parallel, and keeps the id
   * taken from the part of the name after the last dash.
   */
  def toWideScreen(imagesDir : File, inPrefix : String, outPrefix : String, bgValue : RGBA) ={
    val images = imagesDir.listFiles().filter(f => f.getName.startsWith(inPrefix) && f.getName.endsWith(".png")).toIndexedSeq
      waitFor(images.map(imFn => Future{
        val img = PixelImageIO.read[RGBA](imFn).get
        val wide = insetCentral(img, ImageSize(img.width * 2, img.height), bgValue)
        val id = imFn.getName.split('-').last.replace(".png", "")
        PixelImageIO.write(wide, new File(imagesDir, outPrefix + "-" + id + ".png"))
      }), 1 hour).value.get.get
  }

  /**
   * Runs the pipeline in order: render frames and captions, overlay captions twice under different
   * output prefixes, then widen the storycaption frames. Each step reads files the one before it
   * wrote, so the order matters.
   */
  def main(args : Array[String]): Unit = {
    val targetSize = ImageSize(1000, 1500)
    val outdir = new File ("/home/jdoe/tmp/video-momo-prt-5/")
    outdir.mkdirs()
    val rulerColor = RGBA(0.79, 1.0, 1.0)
    val framesName = "story"
    val captionsName = "caption"

    renderMovie(outdir,targetSize, rulerColor, framesName, captionsName, 3)
    // Writes storyWithCaption- frames.
    blendCaptions(outdir, "caption", "storyWithCaption")
    // Writes storycaption- frames, which are the input that toWideScreen filters for.
    blendCaptions(outdir, captionsName, framesName + captionsName)
    toWideScreen(outdir, framesName + captionsName, "wide" + framesName + captionsName, RGBA.White)
  }

  @tailrec
  def parseArgs(args: List[String], options: Map[Symbol, Any] = Map.empty): Map[Symbol, Any] = {
    args match {
      case Nil => options
      case "--output" :: argument :: tail => parseArgs(tail, options ++ Map('output -> argument))
      case string :: _ => throw new IllegalArgumentException(string)
    }
  }
  /**
   * Flushes pending frames to disk and logs the running total, which is the index the next scene
   * starts at.
   */
  private def printAcc(acc : VideoFrameAccumulator): Unit ={
    acc.dumpFrames()
    println("scene at frame: " + acc.totalFrames)
  }

  /**
   * Lays out the whole video as an ordered list of scenes sharing one accumulator and one caption
   * map. Each scene reads a.acc.totalFrames at its start, so reordering scenes changes every later
   * frame number and caption id.
   */
  private def generateSequence(targetSize: ImageSize, modelShadows : MoMo, bgValue: RGBA, captionSize: String, transferModelRenderer: ParametricPrtMoMoRenderer[LambertParameters, Unit], maxAge: Int, sf: Double, smallerCaptionSize :String, momoRenderer : MoMoRendererWithColor, prtRenderer : ParametricPrtMoMoRenderer[LambertParameters, Unit], rulerColor : RGBA, outdir : File, framesName : String, captionsName : String): Unit = {

    //frame 1: rendering with momo-prt of the face
    val coeff = IndexedSeq(Vector3D(1.25, 1.25, 1.25), Vector3D(0.6, 0.6, 0.6), Vector3D(0.5, 0.5, 0.5), Vector3D(-0.1, -0.1, -0.1), Vector3D(0.2, 0.2, 0.2), Vector3D(-0.1, -0.1, -0.1), Vector3D(-1.2, -1.2, -1.2), Vector3D(-1.5, -1.5, -1.5), Vector3D(0.1, 0.1, 0.1))
    // Nine RGB coefficients, that is SH bands 0 to 2, with equal channels, so the light is grey.
    val light = SphericalHarmonicsLight(coeff)
    val baseParam = {
      RenderParameter.default.withEnvironmentMap(light)
    }
    val expression = IndexedSeq(-0.87, -0.72, 0.498, -1.719, 0.8116)
    val param = {
      // Ten shape, three colour and five expression coefficients; only the first two shape entries
      // are non-zero.
      val momoParam = baseParam.withMoMo(MoMoInstance(IndexedSeq(2.0, -2.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0), IndexedSeq(0.0, 0.0, 0.0), expression.padTo(5,0.0), new URI("")))
      momoParam.copy(pose = baseParam.pose.copy(yaw=(-0.15)))
        .forImageSize(targetSize.width/4, targetSize.height/4)
        .fitToImageSize(width = targetSize.width, height = targetSize.height)
    }
    // Loaded against the mean shape's triangulation of the shadow-corrected model, so it is used
    // with meshes of that topology.
    val ageDeformationProperty = {
      import faces.paper.figures.AgeDeformation
      AgeDeformation.loadAgeDeformation(modelShadows.neutralModel.mean.shape.triangulation)
    }

    // A plain background image at the render size, used as the target for fades and as filler
    // between scenes.
    val empty = PixelImage(param.imageSize.width, param.imageSize.height, (_, _) => bgValue)
    // bufferSize is 0 here, so every frame is written as soon as it is added.
    val acc = new VideoFrameAccumulator(outdir, framesName, param.imageSize.domain, 0)
    // Captions are registered at 3/4 of the target width, 750 pixels for the 1000-wide target.
    val caption = new CaptionAccumulator(outdir, (targetSize.width * 3.0/4.0).toInt, captionsName)
    val a = CaptionedAccumulator(acc, caption)
    // The title shows the face aged to maxAge, rendered with the transfer-model renderer.
    val (titleImg, agedParam) = seq1Title(a, captionSize, transferModelRenderer, param, ageDeformationProperty, maxAge, sf)
    seq2BlendToEmpty(titleImg, a, smallerCaptionSize, sf, empty)
    localToGlobal(param, a, smallerCaptionSize, momoRenderer, sf, transferModelRenderer)
    val (agingRenderingLast, poseParamLast) = {
      val text = smallerCaptionSize + " \\textbf{MoMo-PRT}\n\nfast global illumination for \\textbf{deforming} objects lit by environment maps."
      seq6MoMoPRTAging(param, transferModelRenderer, transferModelRenderer.model, text, a, maxAge, sf, ageDeformationProperty)
    }
    // After the PRT comparison the last aging frame fades to empty over about 10*sf frames, then
    // 5*sf empty frames follow, 15 for sf 3.
    seq7CompareToPRT(agingRenderingLast, poseParamLast, a, smallerCaptionSize, prtRenderer, sf, rulerColor)
    //momo comparison
    (0.0 until 1.0 by 0.1/sf).foreach(l => a.acc.addFrame(blend(agingRenderingLast, empty, l), a.acc.totalFrames))
    repeat((5 * sf).toInt, a.acc.addFrame(empty, a.acc.totalFrames))

    // Same aging and rotation, but with the local-only renderer and its own model.
    seq6MoMoPRTAging(param, momoRenderer, momoRenderer.momoRenderer.model, smallerCaptionSize + " Same morph but with local-only illumination.", a, maxAge, sf, ageDeformationProperty)
    repeat((15*sf).toInt, a.acc.addFrame(empty, a.acc.totalFrames))
    // The two identity morphs run the same coefficient path, first with exact self-shadowing, then
    // with the transfer model.
    seq8IdentityMorph(poseParamLast, prtRenderer, smallerCaptionSize + " Morph between two faces with true self-shadowing.", a, sf, empty, param)
    seq8IdentityMorph(poseParamLast, transferModelRenderer, smallerCaptionSize + " \\textbf{MoMo-PRT}\n\n is 685 $\\times$ faster than calculating true self-shadowing." , a, sf, empty, param)

    // Writes any frames still buffered.
    acc.dumpFrames()
    caption.toMap.foreach(println)
        //batch-convert tex into png
    val frames = caption.toMap.map { case (k, v) =>
      // Rewrites each caption's .tex and renders its PNG at 2/3 of the target width; blendCaptions
      // later renders the same .tex files again at 750 pixels.
      TexRenderer.render(TexRenderer.texCenter(v), new File(outdir, (caption.prefix + "-%08d.tex").format(k)))
      TexRenderer.renderFile(outdir, (caption.prefix + "-%08d.tex").format(k), (caption.prefix + "-%08d.png").format(k), (targetSize.width * 2.0/3.0).toInt)
    }

  }
  /**
   * Shows one aged render with a title caption for 20*sf frames.
   */
  private def seq9ToBeginning(agedParam: RenderParameter, a: CaptionedAccumulator, transferModelRenderer: ParametricPrtMoMoRenderer[LambertParameters, Unit], captionSize: String, sf: Double): Unit = {
    val rendering = transferModelRenderer.renderImage(agedParam)
    a.caption(a.acc.totalFrames) = captionSize + " \\textbf{Efficient Global Illumination}\n\n\\textbf{for Morphable Models}"
    repeat((20 * sf).toInt, a.acc.addFrame(rendering, a.acc.totalFrames))
  }
  /**
   * Sets the caption, shows 5*sf empty frames, then morphs from paramLast's coefficients to a
   * three-coefficient target identity over 20*sf frames. It holds the last frame 10*sf times,
   * plays the morph back in reverse and returns the first morph image.
   */
  private def seq8IdentityMorph(paramLast: RenderParameter, transferModelRenderer : ParametricImageRenderer[RGBA], text: String, a : CaptionedAccumulator, sf: Double, empty: PixelImage[RGBA], param: RenderParameter): PixelImage[RGBA] = {
    a.caption(a.acc.totalFrames) = text
    repeat((5*sf).toInt, a.acc.addFrame(empty, a.acc.totalFrames))

    // Colour and expression come from the base param, so only the shape target differs from that
    // identity.
    val destId =  MoMoInstance(IndexedSeq(-1.5, 1.8, -1.0), param.momo.color, param.momo.expression, new URI(""))
    // linSpace includes both ends, so the first frame is the unchanged source and the last is
    // exactly the target.
    val frames = framesMorph(paramLast.momo.coefficients, destId.coefficients, linSpace(0.0, 1.0, (20*sf).toInt)).map(inst => {
      val newMomo = MoMoInstance(inst.shape.toArray.toIndexedSeq, inst.color.toArray.toIndexedSeq, inst.expression.toArray.toIndexedSeq, new URI(""))
      paramLast.copy(momo = newMomo)})

    // Morph frames are rendered in parallel and numbered from the current total.
    val images = AnimationAtoms.render(a.acc, frames, transferModelRenderer.renderImage)
    repeat((10*sf).toInt, a.acc.addFrame(images.last, a.acc.totalFrames))
    // Reverse playback reuses the images already rendered and appends them with fresh indices.
    images.reverse.foreach(img => a.acc.addFrame(img, a.acc.totalFrames))
    images.head
  }
  /**
   * Wipes from the approximate rendering to the exact-transfer render of the same parameters, then
   * holds the exact render for 20*sf frames.
   */
  private def seq7CompareToPRT(lastRendering : PixelImage[RGBA], lastParam: RenderParameter, a : CaptionedAccumulator, smallerCaptionSize: String, prtRenderer: ParametricPrtMoMoRenderer[LambertParameters, Unit], sf: Double, rulerColor: RGBA): Unit = {
    a.caption(a.acc.totalFrames) = smallerCaptionSize + " MoMo-PRT approximation of true self-shadowing."

    val prtGT = prtRenderer.renderImage(lastParam)

    // About 30*sf cut positions from 0.2 to 0.8, for example 90 frames for sf 3. Each is composed
    // in parallel with a timeout of 10*sf minutes.
    val uncoverings = AnimationAtoms.waitFor((0.2 until 0.8 by 0.02/sf).map{l => Future{
      AnimationAtoms.uncoverRuler(AnimationAtoms.uncoverBlending(lastRendering, prtGT, l), rulerColor, l, thinckness = 4)
    }}, (10 * sf) minutes).value.get.get

    // Added only after all wipe frames exist, in the order of their cut positions.
    uncoverings.foreach(img => a.acc.addFrame(img, a.acc.totalFrames))
    repeat((20*sf).toInt, a.acc.addFrame(prtGT, a.acc.totalFrames))
  }
  /**
   * Sets the caption, renders 30*sf aging steps from age 0 to maxAge, then rotates the oldest face
   * to the side and back. It returns that scene's last image and parameters.
   */
  private def seq6MoMoPRTAging(frameLast : RenderParameter, renderer: ParametricImageRenderer[RGBA], model : MoMo, text: String, a: CaptionedAccumulator, maxAge: Int, sf: Double, ageDeformationProperty : SurfacePointProperty[Vector[_3D]]) :(PixelImage[RGBA], RenderParameter) = {
    a.caption(a.acc.totalFrames) = text
    // With 30*sf steps and endpoints included, for sf 3 and maxAge 50 the ages step by 50/89.
    val age = framesAge(frameLast, linSpace(0.0, maxAge, (30*sf).toInt), model, ageDeformationProperty)
    render(a.acc, age, renderer.renderImage)
    a.acc.dumpFrames()
    printAcc(a.acc)
    rotateToSide(age.last, a, sf, renderer)
  }
  /**
   * Turns the head from its current yaw to -0.8 and back with eased spacing, then holds the final
   * pose for 10*sf frames.
   */
  private def rotateToSide(age: RenderParameter, a : CaptionedAccumulator, sf: Double, renderer: ParametricImageRenderer[RGBA]): (PixelImage[RGBA], RenderParameter) = {
    // Each half has 15*sf samples and both include -0.8, so that pose is rendered twice in a row.
    val yaws = cosSpace(age.pose.yaw, -0.8, (15.0*sf).toInt) ++ cosSpace(-0.8, age.pose.yaw, (15.0*sf).toInt)
    val pose = framesRotPose(age, yaws)

    val poseRenderings = AnimationAtoms.render(a.acc, pose, renderer.renderImage)
    printAcc(a.acc)
    repeat((10*sf).toInt, a.acc.addFrame(poseRenderings.last, a.acc.totalFrames))
    (poseRenderings.last, pose.last)
  }

  /**
   * Shows 35*sf empty frames under the caption, then renders the light rotating from yaw 0 up to
   * about 1 and back to 0.2. It renders serially and holds the last frame for 10*sf frames.
   */
  private def seq5RotateLight(a: CaptionedAccumulator, smallerCaptionSize: String, sf: Double, empty: PixelImage[RGBA], param: RenderParameter, prtRenderer: ParametricPrtMoMoRenderer[LambertParameters, Unit]): (PixelImage[RGBA], RenderParameter) = {
    a.caption(a.acc.totalFrames) = smallerCaptionSize + " \\textbf{PRT}\n\n Efficient global illumination for \\textbf{non-deforming} objects lit by environment maps."
    repeat((35*sf).toInt, a.acc.addFrame(empty, a.acc.totalFrames))
    // Both ranges step by 0.1/sf; the first excludes 1.0 and the second starts at it.
    val frames = framesRotLight(param, (0.0 until 1.0 by 0.1/sf) ++ (1.0 to 0.2 by -0.1/sf))

    val rotLightRND = AnimationAtoms.renderSerial(a.acc, frames, prtRenderer.renderImage)
    repeat((10*sf).toInt, a.acc.addFrame(rotLightRND.last, a.acc.totalFrames))
    a.acc.dumpFrames()
    printAcc(a.acc)

    (rotLightRND.last, frames.last)
  }
  /**
   * Shows the local-only rendering of param for 10*sf frames and then for another 5*sf frames, and
   * returns it.
   */
  private def seq3Local(param: RenderParameter, a: CaptionedAccumulator, captionSize: String, momoRenderer: MoMoRendererWithColor, sf: Double): PixelImage[RGBA] = {
    a.caption(a.acc.totalFrames) = captionSize + " local illumination"

    val rendering = momoRenderer.renderImage(param)
    repeat((10 * sf).toInt, a.acc.addFrame(rendering, a.acc.totalFrames))

    val localFrame = momoRenderer.renderImage(param)
    repeat((5 * sf).toInt, a.acc.addFrame(localFrame, a.acc.totalFrames))
    a.acc.dumpFrames()
    printAcc(a.acc)
    localFrame
  }
  /**
   * Wipes from lastFrame to endFrame. The first half (cut 0.2 to 0.5) is built in parallel; the
   * second half (0.5 to 0.8) is built serially and starts under a new caption. It ends by holding
   * endFrame for 20*sf frames.
   */
  private def seq4CompareLocalToGlobal(lastFrame: PixelImage[RGBA], endFrame: PixelImage[RGBA], a: CaptionedAccumulator, sf: Double, rulerColor: RGBA, captionSize: String): Unit = {
    val uncoveringFirst = AnimationAtoms.waitFor(linSpace(0.2, 0.5, (30 * sf).toInt).map { l =>
      Future {
        AnimationAtoms.uncoverRuler(AnimationAtoms.uncoverBlending(lastFrame, endFrame, l), rulerColor, l, thinckness = 4)
      }
    }, (5*sf) minutes).value.get.get

    uncoveringFirst.foreach(a.acc.addFrame(_, a.acc.totalFrames))
    a.acc.dumpFrames()

    // The caption id is the first frame of the second half, so frameToCaption switches captions
    // exactly there.
    a.caption(a.acc.totalFrames) = captionSize + " local illumination compared to global illumination"
    val uncoveringSecond = linSpace(0.5, 0.8, (30 * sf).toInt).map { l =>
        AnimationAtoms.uncoverRuler(AnimationAtoms.uncoverBlending(lastFrame, endFrame, l), rulerColor, l, thinckness = 4)
      }

    uncoveringSecond.foreach(a.acc.addFrame(_, a.acc.totalFrames))
    repeat((20*sf).toInt, a.acc.addFrame(endFrame, a.acc.totalFrames))
    a.acc.dumpFrames()
    a.acc.dumpFrames()
    printAcc(a.acc)
  }
  /**
   * Ages the base face to maxAge, renders it once and repeats that image for 40*sf frames; it
   * returns the image and the aged parameters.
   */
  private def seq1Title(a: CaptionedAccumulator, captionSize: String, transferModelRenderer: ParametricPrtMoMoRenderer[LambertParameters, Unit], param: RenderParameter, ageDeformationProperty: SurfacePointProperty[Vector[_3D]], maxAge: Int, sf: Double): (PixelImage[RGBA], RenderParameter) = {
    a.caption(a.acc.totalFrames) = captionSize + " \\textbf{MoMo-PRT: Efficient Global Illumination}\n\n\\textbf{for Morphable Models}"

    val face = transferModelRenderer.model.instance(param.momo.coefficients).shape
    val agedParam = figures.AgeDeformation.ageParam(param, transferModelRenderer.model, face, ageDeformationProperty)(maxAge)
    val titleImg = transferModelRenderer.renderImage(agedParam)
    // The start index is saved first because the parallel repeat below adds frames concurrently;
    // frame i is written as l + i.
    val l = a.acc.totalFrames
    repeat((40 * sf).toInt, i => a.acc.addFrame(titleImg, l + i))
    printAcc(a.acc)
    (titleImg, agedParam)
  }
  /**
   * Cross-fades the title image into the empty background over about 10*sf frames, then adds 10*sf
   * empty frames in parallel with precomputed indices.
   */
  private def seq2BlendToEmpty(titleImg: PixelImage[RGBA], a: CaptionedAccumulator, smallerCaptionSize: String, sf: Double, empty: PixelImage[RGBA]): Unit = {
    a.caption(a.acc.totalFrames) = smallerCaptionSize + " We approximate true self-shadowing for a given Morphable Model instance."
    (0.0 until 1.0 by 0.1/sf).foreach(l => a.acc.addFrame(blend(titleImg, empty, l), a.acc.totalFrames))
    val l = a.acc.totalFrames
    repeat((10 * sf).toInt, i => a.acc.addFrame(empty, l + i))
    printAcc(a.acc)
  }
  /**
   * Shows the local render for 20*sf frames, cross-fades into the transfer-model render of the
   * same parameters, and holds that for 20*sf frames. The second caption starts right after the
   * fade.
   */
  private def localToGlobal(param: RenderParameter, a: CaptionedAccumulator, smallerCaptionSize: String, momoRenderer: MoMoRendererWithColor, sf: Double, transferModelRenderer: ParametricPrtMoMoRenderer[LambertParameters, Unit]): Unit = {
    a.caption(a.acc.totalFrames) = smallerCaptionSize + " Morphable Model parameter without self-shadowing"
    val renderingLocal = momoRenderer.renderImage(param)
    repeat((20 * sf).toInt, a.acc.addFrame(renderingLocal, a.acc.totalFrames))

    val global = transferModelRenderer.renderImage(param)
    (0.0 until 1.0 by 0.1 / sf).foreach(l => a.acc.addFrame(blend(renderingLocal, global, l), a.acc.totalFrames))

    // The caption id is read after the fade frames are added, so this caption begins at the first
    // held global frame.
    a.caption(a.acc.totalFrames) = smallerCaptionSize + " Morphable Model parameter \\textbf{with} self-shadowing"
    repeat((20 * sf).toInt, a.acc.addFrame(global, a.acc.totalFrames))
  }
  /**
   * Evenly spaced values that include both ends, for example linSpace(0, 1, 5) gives 0, 0.25, 0.5,
   * 0.75, 1. steps must be at least 2 for finite values.
   */
  private def linSpace(start: Double, end : Double, steps : Int): IndexedSeq[Double] ={
    (0 until steps).map(i => i / (steps - 1.0) * (end - start) + start)
  }
  /**
   * Same endpoints as linSpace but eased with (1 - cos(pi*t))/2: with 3 steps from 0 to 1 the
   * values are 0, 0.5, 1, bunched near the ends for larger counts.
   */
  private def cosSpace(start: Double, end : Double, steps : Int): IndexedSeq[Double] ={
    (0 until steps).map(_ / (steps - 1.0)).map(t => (1.0 - math.cos(math.Pi * t)) / 2.0).map(x => x * (end - start) + start)
  }

  // caption of the given key, else of the largest smaller key
  private def nextSmaller(seq : Map[Int, File], key : Int): (Int, File) ={
    // For captions at 0, 40 and 120, key 45 yields 40. A key below every caption id leaves no
    // smaller entry, and the call to last then throws.
    if (seq.contains(key)) (key, seq(key))
    else {
      val smallerEntries = seq.filter({case (k, _) => k < key})
      val largestValueSmaller = smallerEntries.keys.toIndexedSeq.sorted.last
      (largestValueSmaller, seq(largestValueSmaller))
    }
  }

  /**
   * Lists the story- frames in the directory and pairs each with its caption file.
   */
  private def frameToCaption(captions : Map[Int, File], frameDir : File): Seq[(File, File)] ={
    val storyFramesFn = frameDir.listFiles().filter(f => f.getName.startsWith("story-")).toIndexedSeq
    // story-00000045.png parses to 45; any other file starting with story- must also reduce to an
    // integer, or toInt throws.
    val idToFrame : Seq[(Int, File)] = storyFramesFn.map(fn => (fn.getName.replace("story-", "").replace(".png", "").toInt, fn))
    for ((id, frameFn) <- idToFrame) yield {
      // A frame that starts a caption uses it directly; every other frame inherits the most recent
      // earlier caption.
      if (captions.contains(id)) (frameFn, captions(id))
      else {
        val smaller = nextSmaller(captions, id)
        (frameFn, smaller._2)
      }
    }
  }
}
