/*
 * Shows a morphable-model face instance in an interactive window, lit by a spherical-harmonics
 * light built from an environment image plus a fixed overhead term. The per-vertex transfer comes
 * either from the loaded transfer file, while Space is held, or from one of three providers that
 * predict it from the instance's coefficients. Key handlers only change the mutable fields, and
 * render reads them on every redraw. loadMesh turns a transfer file into the data, the mesh
 * instance and a tangent frame, which render uses together.
 */
package faces.apps.prt.experiments.momo

import java.awt.event.KeyEvent
import java.io.{File, FilenameFilter}
import javax.swing.JFrame

import breeze.linalg.{DenseMatrix, DenseVector, InjectNumericOps}
import faces.apps.prt.experiments._
import faces.apps.prt.experiments.momo.transfermodelling.{ConstantTransferProvider, LinearTransferDataProvider, NearestNeighborTransferDataProvider}
import faces.apps.prt.ui.InteractiveApp
import faces.apps.prt.utils.ViewDirections
import faces.render.prt._
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH._
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import faces.render.prt.render.shaders.{Gouraud, UniversalSurfaceSpaceShader}
import faces.render.prt.render.utils.CubeProjectionRenderer
import faces.render.prt.transfersimulation.{ObjectToSurfaceSpaceTransfer, Transfer}
import faces.render.prt.utils.{Interpolators, TangentSpace}
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.MoMoBasic
import scalismo.faces.render.{TriangleRenderer, ZBuffer}
import scalismo.geometry._
import scalismo.mesh.SurfacePointProperty

/**
  * Test-app for momo prt data
  */
object MomoPRTDataTest extends JFrame with InteractiveApp {

  scalismo.initialize()

  val rootFolder = "C:/Users/jdoe/Dropbox/Studium/Bachelorarbeit/Data/"
  val dataFolder = rootFolder + "momo-analysis/l5/"
  val meanFile = new File(dataFolder + "mean.transfer")
  /**
   * Uses the FileExt listFiles below, which keeps names whose lowercased form ends with the given
   * suffix.
   */
  val testFiles = new File(dataFolder + "test/").listFiles(".transfer")
  val neneFiles = new File(dataFolder + "samples/").listFiles(".transfer")
  /**
   * Sorting by modification time fixes the order in which grid occlusion data reaches the linear
   * provider.
   */
  val gridFiles = new File(dataFolder + "grid2/").listFiles(".transfer") sortBy (_.lastModified())

  val momo: MoMoBasic = MoMoIO.read(new File(rootFolder + TestFiles.momoBFML5)).get.neutralModel
  val bsdf: SHBrdf with SHBrdf.CosineTerm = TabulatedSHBrdf.withCosineTerm(TestLambertBRDF, 40, 5)

  /**
   * Holds the transfer data, the mesh instance and its tangent frame; each key handler replaces
   * the whole triple, so render always sees parts built from the same file.
   */
  var momoMesh = loadMesh(meanFile)
  var currentFile = 0
  /**
   * The arrow keys select a provider through %%, so an index of -1 with three providers picks the
   * linear one.
   */
  val transferProvider = IndexedSeq(
    new ConstantTransferProvider(momo, momoMesh._1.occlusion),
    new NearestNeighborTransferDataProvider(momo, neneFiles.map(MomoTransferIO.load).map(a => (a.momoCoefficients, a.occlusion))),
    new LinearTransferDataProvider(momo, gridFiles.map(MomoTransferIO.load).map(_.occlusion), (0 to 4).map(i => (LinearTransferDataProvider.DataVector.Shape, i, 1.0)))
  )
  var transferProviderIndex = 0
  var transferGroundTruth = false

  val environment = CylindricalEnvironmentMap[RGB](PixelImageIO.read[RGB](new File(rootFolder + "env01.jpg")).get)
  val lightSamples = SHProjectionSamples(1600, 5)
  /**
   * Adds the projection of the +z direction, scaled by 3, to every colour channel on top of the
   * environment projection.
   */
  val bright = 3.0 * SH.project(Vector3D.unitZ, 5)
  val lightR: DenseVector[Double] = bright + SH.project(environment.map(_.r), lightSamples)
  val lightG: DenseVector[Double] = bright + SH.project(environment.map(_.g), lightSamples)
  val lightB: DenseVector[Double] = bright + SH.project(environment.map(_.b), lightSamples)

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    val mesh = momoMesh._2
    val shape = mesh.shape
    val color = mesh.color

    // The drag offset is divided by 100 before conversion, and its y component becomes the first
    // rotation angle.
    val rot = dragged2 / 100.0
    val param = defaultParams
    val shRotation = SHRotation(
      Vector.parametricToConcrete2D(rot).y,
      Vector.parametricToConcrete2D(rot).x,
      0.0
    )
    // The rotated, windowed coefficients feed both the shader and the light preview drawn at the
    // end.
    val lR = (shRotation * lightR).windowed(SH.sincWindow)
    val lG = (shRotation * lightG).windowed(SH.sincWindow)
    val lB = (shRotation * lightB).windowed(SH.sincWindow)

    // Scales each vertex's BRDF by that vertex's colour channel, giving one BRDF per vertex and
    // per channel.
    val bsdfR = color.map(c => bsdf.map(_ * c.r))
    val bsdfG = color.map(c => bsdf.map(_ * c.g))
    val bsdfB = color.map(c => bsdf.map(_ * c.b))

    // The ground-truth path interpolates the file's stored occlusion over the reference
    // triangulation and skips the coefficients entirely.
    val transferGlobal = if (transferGroundTruth) {
      new SurfacePointProperty[DenseMatrix[Double]](
        momo.referenceMesh.triangulation,
        momoMesh._1.occlusion
      )(Interpolators.DenseMatrixInterpolator)
    } else {
      transferProvider(transferProviderIndex %% transferProvider.length)(momoMesh._1.momoCoefficients)
    }

    // The transfer is turned from object space into surface space with the tangent frame that was
    // loaded together with the mesh.
    val surfaceSpaceTransfer = ObjectToSurfaceSpaceTransfer.forTangentSpace(Transfer.fromPointProperty(transferGlobal), momoMesh._3)

    val pixelShader = Gouraud.GouraudExtension(
      UniversalSurfaceSpaceShader(
        surfaceSpaceTransfer,
        (lR, lG, lB), (bsdfR, bsdfG, bsdfB),
        ViewDirections.objectSpaceView(shape, param.modelViewTransform),
        momoMesh._3
      )
    )(RGBA.RGBAInterpolator).asGouraud(shape.triangulation)
    // A new z-buffer, cleared to transparent black, is created on every call, so no pixels carry
    // over between frames.
    val buffer = TriangleRenderer.renderMesh(shape, param.pointShader, pixelShader, new ZBuffer(w, h, RGBA.BlackTransparent))
    // The light preview is drawn into the same buffer before it is converted, so it shows in the
    // returned image.
    CubeProjectionRenderer.inLowerRight(buffer).render(tupleToGreyOrRGB((lR, lG, lB)))
    buffer.toImage
  }

  override def keyPressed(e: KeyEvent): Unit = e.getKeyCode match {
    case KeyEvent.VK_SPACE =>
      transferGroundTruth = true
    case KeyEvent.VK_UP =>
      // currentFile may go negative; %% wraps it, so -1 with ten files loads the last one.
      currentFile -= 1
      momoMesh = loadMesh(testFiles(currentFile %% testFiles.length))
    case KeyEvent.VK_DOWN =>
      currentFile += 1
      momoMesh = loadMesh(testFiles(currentFile %% testFiles.length))
    case KeyEvent.VK_M =>
      // currentFile is left unchanged, so Up or Down continues from the last test index.
      momoMesh = loadMesh(meanFile)
    case KeyEvent.VK_LEFT =>
      transferProviderIndex -= 1
    case KeyEvent.VK_RIGHT =>
      transferProviderIndex += 1
    case _ =>
  }

  override def keyReleased(e: KeyEvent): Unit = e.getKeyCode match {
    case KeyEvent.VK_SPACE =>
      transferGroundTruth = false
    case _ =>
  }

  def loadMesh(file: File): (MomoTransferData, VertexColorMesh3D, TangentSpace) = {
    val data = MomoTransferIO.load(file)
    val mesh = momo.instance(data.momoCoefficients)
    // The tangent frame is built from the instance's shape, so it must be rebuilt whenever the
    // coefficients change.
    val tangents = TangentSpace.arbitrary(mesh.shape)
    (data, mesh, tangents)
  }

  implicit class FileExt(val file: File) {
    def listFiles(extension: String): scala.collection.immutable.IndexedSeq[File] = file.listFiles(new FilenameFilter {
      override def accept(dir: File, name: String): Boolean = name.toLowerCase.endsWith(extension)
    }).toIndexedSeq
  }

  // modulo that is never negative, used to wrap indices
  final implicit class IntExt(val v: Int) extends AnyVal {
    /**
     * Worked example: -1 %% 3 gives (-1 + 3) % 3 = 2; a zero divisor throws an
     * ArithmeticException.
     */
    def %%(that: Int): Int = ((v % that) + that) % that
  }
}
