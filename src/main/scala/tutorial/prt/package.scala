/*
 * Helpers for tutorial code on spherical harmonics (SH) rendering. It holds two fixed grey SH
 * light settings and IO wrappers that turn Try failures into thrown exceptions. It loads
 * environment maps and projects them onto SH with one shared sample set, and adds implicit
 * conversions between scalismo and faces types. Mixin traits for InteractiveRenderPanel read
 * keyboard and mouse input each time their light or momoInstance member is read.
 * InteractiveFittingPanel is fed chain states through logState and lets the user browse them in
 * render, and both methods run under the panel's lock so the state list and cursor change
 * together.
 */
package tutorial

import java.io.File
import java.net.URI

import breeze.linalg.DenseVector
import ch.dorralia.cs.gravis.tutorial.figure.InteractiveRenderPanel
import ch.dorralia.cs.gravis.tutorial._
import _root_.faces.apps.prt.mesh.MeshLoader
import _root_.faces.apps.prt.tools.projectRGB
import _root_.faces.render.prt._
import _root_.faces.render.prt.environment.CylindricalEnvironmentMap
import _root_.faces.render.prt.numerics.SH.{SH, SHProjectionSamples, SHRotation}
import javax.swing.JLabel
import java.awt.Toolkit
import java.awt.event.KeyEvent
import scala.util.{Failure, Success}
import scala.language.implicitConversions
import scala.reflect.ClassTag
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{BufferedImageConverter, ImageBuffer, PixelImage}
import scalismo.faces.io.msh.MSHMesh
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.momo.{MoMoBasic, MoMoCoefficients}
import scalismo.faces.parameters.{MoMoInstance, RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.render.RenderBuffer
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.geometry.Vector3D
import scalismo.mesh.{ConstantProperty, MeshSurfaceProperty}

package object prt {

  /**
   * Nine coefficients per light with equal x, y and z, so every colour channel gets the same SH
   * vector.
   */
  val validationLightA = SphericalHarmonicsLight(IndexedSeq(
    Vector3D( 1.0, 1.0, 1.0),
    Vector3D( 0.6, 0.6, 0.6),
    Vector3D( 0.5, 0.5, 0.5),
    Vector3D(-0.1,-0.1,-0.1),
    Vector3D( 0.2, 0.2, 0.2),
    Vector3D(-0.1,-0.1,-0.1),
    Vector3D(-1.2,-1.2,-1.2),
    Vector3D(-1.7,-1.7,-1.7),
    Vector3D( 0.1, 0.1, 0.1)
  ))

  /**
   * Differs from validationLightA only in the second, third, fifth and sixth coefficients.
   */
  val validationLightB = SphericalHarmonicsLight(IndexedSeq(
    Vector3D( 1.0, 1.0, 1.0),
    Vector3D( 0.7, 0.7, 0.7),
    Vector3D( 0.3, 0.3, 0.3),
    Vector3D(-0.1,-0.1,-0.1),
    Vector3D(-1.9,-1.9,-1.9),
    Vector3D( 0.0, 0.0, 0.0),
    Vector3D(-1.2,-1.2,-1.2),
    Vector3D(-1.7,-1.7,-1.7),
    Vector3D( 0.1, 0.1, 0.1)
  ))

  //
  // Some aliases for IO
  //

  def readPixelImage[A](file: File)(implicit converter: BufferedImageConverter[A]) : PixelImage[A] = {
    // The match rethrows the stored exception, so callers get a plain value or an exception
    // instead of a Try.
    PixelImageIO.read[A](file) match {
      case Success(r) => r
      case Failure(f) => throw f
    }
  }

  def readMesh(file: File) : MSHMesh = {
    MeshLoader.loadMesh(file) match {
      case Success(r) => r
      case Failure(f) => throw f
    }
  }

  def readMoMo(file: File) : MoMoBasic = {
    MoMoIO.read(file) match {
      // Only r.neutralModel is kept, so the result is a MoMoBasic rather than the full model that
      // was read.
      case Success(r) => r.neutralModel
      case Failure(f) => throw f
    }
  }

  //
  // Environment map loading
  //

  private lazy val shProjectionSamples = SHProjectionSamples(10000, numBands = 5)

  // Load and project environment map
  def readEnvironmentMap(file: File): (DenseVector[Double], DenseVector[Double], DenseVector[Double]) = {
    // The lazy shProjectionSamples builds its 10000 samples on the first call, and every later map
    // reuses them; the result is one coefficient vector per colour channel.
    projectRGB(new CylindricalEnvironmentMap(readPixelImage[RGB](file)), shProjectionSamples)
  }

  //
  // Other implicits
  //

  implicit def moMoCoefficients2Instance(moMoCoefficients: MoMoCoefficients) : MoMoInstance = {
    // The instance is built with an empty URI as its model location.
    MoMoInstance.fromCoefficients(moMoCoefficients, new URI(""))
  }

  implicit class MSHMeshExtension(mshMesh: MSHMesh) {
    def getVertexColorOrElseWhite: MeshSurfaceProperty[RGBA] = {
      // A mesh without vertex colours gets a constant white property over its triangulation, so
      // callers always receive a colour property.
      mshMesh.getVertexColor.getOrElse(ConstantProperty(mshMesh.triangulation, RGBA.White))
    }
  }

  implicit def scalismoLight2rgbSHVector(light: SphericalHarmonicsLight): RGBTuple[DenseVector[Double]] = {
    val c = light.coefficients
    // Splits the per-coefficient RGB vectors into three channel vectors; for validationLightA the
    // first vector is (1.0, 0.6, 0.5, -0.1, 0.2, -0.1, -1.2, -1.7, 0.1).
    tupleToGreyOrRGB(DenseVector(c.map(_.x): _*), DenseVector(c.map(_.y): _*), DenseVector(c.map(_.z): _*))
  }

  //
  // Render buffer conversions
  //

  implicit def imageBuffer2RenderBuffer[A:ClassTag](p: ImageBuffer[A]): RenderBuffer[A] = new RenderBuffer[A] {
    // Wraps the image buffer so rasterisers can draw into it; nothing is copied into a separate
    // buffer here.
    private val buffer = p

    // Depth is ignored, so a later write to a pixel replaces an earlier one whatever its z value.
    override def update(x: Int, y: Int, z: Double, v: A): Unit = {
      if(isDefinedAt(x,y))
        buffer.update(x,y,v)
      // z-buffer is not supported
    }
    // Bounds check; with width 100, x = 99 is accepted and x = 100 is dropped by update.
    override def isDefinedAt(x: Int, y: Int): Boolean = x>=0 && y>=0 && x<width && y<height

    override def width: Int = buffer.width
    override def height: Int = buffer.height

    override def toImage: PixelImage[A] = buffer.toImage
  }

  //
  // Other tools
  //

  def clamp(img: PixelImage[RGBA]): PixelImage[RGBA] = {
    def f(px: RGBA) = px.clamped
    // The result is a view, so each pixel is clamped again every time it is read.
    PixelImage.view(img.domain, (x, y) => f(img(x, y)))
  }

  /** rotates the lighting environment with the secondary mouse drag rotation */
  trait RotatableLighting extends InteractiveRenderPanel {

    def rotateLight(light: RGBTuple[DenseVector[Double]]) = {
      // The rotation comes from the secondary mouse drag and is applied to each colour channel's
      // SH vector.
      val rot = SHRotation(input.mouseDraggedRotationSecondary)
      tupleToGreyOrRGB(light.mapRGB(sh => rot * sh))
    }
  }

  trait DefaultLightingEnvironments extends InteractiveRenderPanel with RotatableLighting {

    // Printed once for each panel that mixes in this trait, when that panel is constructed.
    println(
      """InteractiveFigure: DefaultLightingEnvironments enabled
        |  Provides the a few sample lighting environments.
        |  Access lighting environment map via "light" in InteractiveFigure.
        |  Press L to cycle through lighting environments.
        |
      """.stripMargin)

    /**
     * These maps are lazy, so each image is read and projected only when its index is first
     * selected; the third map is scaled by 25.
     */
    private lazy val light1 = readEnvironmentMap("data/env01.jpg")
    private lazy val light2 = readEnvironmentMap("data/env02.jpg")
    private lazy val light3 = tupleToGreyOrRGB(readEnvironmentMap("data/env03.jpg")).mapRGB(_ * 25.0)

    /**
     * Ranges over 0 to 5: the value divided by 2 picks the map, and odd values add the ambient
     * variant.
     */
    private var currentLight = 0
    private val lightCount = 3
    def light = {
      // Example: at 5, pressing L gives 6, and the modulo steps below wrap it back to 0.
      if (input.getKeyDown('L')) currentLight += 1
      currentLight %= (lightCount*2)
      // keep the index non-negative
      currentLight += (lightCount*2)
      currentLight %= (lightCount*2)

      // select the environment map; odd values add an ambient component
      val environmentMapOriginal = (currentLight / 2) match {
        case 0 => light1
        case 1 => light2
        case 2 => light3
      }
      // Example: currentLight 3 selects light2, scales it to 0.2 and adds 1.2 times the five-band
      // SH of direction (0, 0.5, 1) normalised.
      val environmentMap = if (currentLight % 2 == 1) {
        // dimmed environment map plus an ambient component
        tupleToGreyOrRGB(environmentMapOriginal).mapRGB(lc => lc * 0.2 + SH(Vector3D(0,0.5,1).normalize, 5) * 1.2)
      } else environmentMapOriginal

      // The mouse rotation is applied after the ambient term, so the added light turns with the
      // map.
      rotateLight(environmentMap)
    }
  }

  trait InteractiveMoMoInstance extends InteractiveRenderPanel {

    println(
      """InteractiveFigure: InteractiveMoMoInstance enabled
        |  Provides the "momoInstance" field in InteractiveFigure.
        |  Use the keys Q/A, W/S, E/D, R/F and T/G to change the
        |  coefficients in "momoInstance".
        |
      """.stripMargin)

    // current parameter values
    var coefficients = collection.mutable.IndexedSeq.fill(25)(0.0)

    /**
     * Only the first five of the 25 coefficients can be changed, each by steps of 1.0 per key
     * press; the others stay 0.
     */
    def momoInstance: MoMoInstance = {

      // keyboard handling
      val inputs = Seq[(Int, Int)](('Q','A'),('W','S'),('E','D'),('R','F'),('T','G'))
      for (((inc,dec),i) <- inputs.zipWithIndex) {
        if (input.getKeyDown(inc)) coefficients(i) += 1.0
        if (input.getKeyDown(dec)) coefficients(i) -= 1.0
      }

      // build MoMoInstance from the shape coefficients, color and expression stay fixed
      MoMoInstance(coefficients, IndexedSeq(0.0), IndexedSeq(0.0), null)
    }

  }

  /**
   * Implemented by the caller and passed to InteractiveFittingPanel, which calls it on every
   * render that shows a logged state.
   */
  abstract class FittingMetric {

    /** computes metric data from given renderer and current render parameter.
      * Keys are the names of the computed metrics. */
    def computeMetricData(momoRenderer: MoMoRenderer, param: RenderParameter) : Map[String, Double]
  }

  /** Shows logged chain states.
    * Flip through result images using the arrow keys. */
  class InteractiveFittingPanel(momoRenderer: MoMoRenderer, bgImage: PixelImage[RGBA], metric: FittingMetric)
    extends InteractiveRenderPanel(
      math.max(Toolkit.getDefaultToolkit.getScreenSize.width * 0.20, bgImage.width).toInt,
      math.max(Toolkit.getDefaultToolkit.getScreenSize.height * 0.20, bgImage.height).toInt
    ) with scalismo.sampling.loggers.ChainStateLogger[RenderParameter] {

    // iteration counter for logged states
    private var counter = 0
    // logged states
    private val chainStates = scala.collection.mutable.ArrayBuffer.empty[RenderParameter]

    // label for status text
    val statusLabel = new JLabel()
    // The label text is set as HTML in render, so line breaks use br tags.
    add(statusLabel)
    statusLabel.setVisible(true)
    // Makes the panel focusable so that key events reach its input handling.
    setFocusable(true)

    // label to display metric scores
    val metricLabel = new JLabel()
    add(metricLabel)
    metricLabel.setVisible(true)
    setFocusable(true)

    println(
      """InteractiveFittingFigure:
        |Use the arrow keys to look at past iterations.
        |Left/right: move one step.
        |Up/down: move 10 steps.
        |Space: show target image.
      """.stripMargin)

    override def render(renderParameters: RenderParameter): PixelImage[RGBA] = {
      // Read before taking the lock; it decides whether the panel's own pose replaces the logged
      // pose.
      val freeView = input.getToggled('F')

      // Shares the panel's lock with logState, so the cursor and the state list cannot change
      // while a frame is being built.
      synchronized {

        // arrow right/left: move one step
        // arrow up/down: move 10 steps
        if (input.getKey(KeyEvent.VK_LEFT)) counter -= 1
        if (input.getKey(KeyEvent.VK_RIGHT)) counter += 1
        if (input.getKey(KeyEvent.VK_UP)) counter -= 10
        // Several keys can act in one frame, and the clamp below fixes the result. With 7 states,
        // counter 3 plus 10 gives 13 and is clamped to 6. With no states it ends at 0.
        if (input.getKey(KeyEvent.VK_DOWN)) counter += 10

        // make sure counter stays in range
        counter = math.max(math.min(counter, chainStates.size - 1), 0)

        // HTML entities for empty and ticked box glyphs, shown in the HTML label.
        def tick(b: Boolean) = if (b) "&#9745;" else "&#9744;"
        def tickHeavy(b: Boolean) = if (b) "&#x2705;" else "&#x1F5F6;"

        val shapeToggle = input.getToggled('S')
        val colorToggle = input.getToggled('C')
        val illumToggle = input.getToggled('I')
        val bgImageToggle = input.getKey(' ')

        // The spacebar branch is checked first, so the target image shows even before anything is
        // logged.
        if (bgImageToggle) {
          // spacebar shows target image
          bgImage
        } else if(chainStates.isEmpty) {
          // return dummy images when nothing has been logged yet
          PixelImage(renderParameters.imageSize.width, renderParameters.imageSize.height, (x, y) => RGBA.Black)
        } else {
          // update status information
          val toggleTxt = s"shape(s): ${tick(!shapeToggle)}  color(c): ${tick(!colorToggle)} illumination(i): ${tick(!illumToggle)}"
          // Iteration is shown one-based, so counter 0 with 4 states reads 1 / 4.
          statusLabel.setText(s"<html><body>iteration: ${counter+1} / ${chainStates.size}<br>" + toggleTxt + " </body></html>")

          // extract current render parameter
          val renderParameterRaw = chainStates(counter)

          def rpShapeToggle(rp: RenderParameter): RenderParameter = {
            // zero all shape coefficients
            if (shapeToggle) rp.copy(momo = rp.momo.copy(shape = IndexedSeq.fill(rp.momo.shape.length)(0))) else rp
          }
          def rpColorToggle(rp: RenderParameter): RenderParameter = {
            if (colorToggle) rp.copy(momo = rp.momo.copy(color = IndexedSeq.fill(rp.momo.color.length)(0))) else rp
          }
          def rpIllumToggle(rp: RenderParameter): RenderParameter = {
            if (illumToggle) rp.withEnvironmentMap(SphericalHarmonicsLight.ambientWhite) else rp
          }

          // The three helpers change separate fields, so their order does not affect the result.
          val renderParameterPartial = rpShapeToggle(rpIllumToggle(rpColorToggle(renderParameterRaw)))
          // In free view only the pose is taken from the panel; everything else comes from the
          // logged state.
          val renderParameter = if (freeView) renderParameterPartial.copy(pose = renderParameters.pose) else renderParameterPartial

          // render image
          val rendering = momoRenderer.renderImage(renderParameter)

          // The metric uses the partial parameter, so free-view pose changes never affect the
          // scores.
          updateMetricData(renderParameterPartial)

          rendering
        }
      }
    }


    override def logState(sample: RenderParameter): Unit = synchronized {
      // The cursor follows new samples only when it sits on the last state. For the first sample
      // the counter stays 0, which already points at it; after that, counter 2 with 3 states moves
      // to 3.
      if (counter == chainStates.size - 1) {
        // if we were at end of list, keep moving along
        chainStates += sample
        counter += 1
      } else {
        // no automatic counter increase when we are not at end of list
        chainStates += sample
      }
      // Requests a redraw so the new sample or count shows without user input.
      repaint()
    }

    // updates metric data. Uses the given metric to compute the data and displays the resulting values.
    def updateMetricData(param: RenderParameter): Unit =  {
      // Called on every rendered frame, so the metric work repeats even when the shown state is
      // unchanged.
      val data = metric.computeMetricData(momoRenderer, param)

      val dataStrings = data.map({
        // Each value is formatted with four decimals, and lines follow the map's iteration order.
        case (k, v) => f"${k}: ${v}%2.4f <br>"
      })

      val metricText = "<html><body>" + dataStrings.mkString("\n") + "</body></html>"

      metricLabel.setText(metricText)
    }
  }

}
