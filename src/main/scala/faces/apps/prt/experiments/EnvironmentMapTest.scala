/*
 * Loads a square float texture as a cylindrical environment map and projects its red, green and
 * blue channels separately onto spherical harmonics once, at start-up. Each frame, mouse drags
 * rotate the SH lighting and the camera pose, and the wheel zooms. Both the rotated SH light
 * preview and the skybox are drawn into one z-buffer.
 */
package faces.apps.prt.experiments

import javax.swing.JFrame

import scalismo.geometry._
import faces.apps.prt.ui.InteractiveApp
import faces.render.prt.io.FileExtension
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt._
import faces.render.prt.numerics.SH
import faces.render.prt.render.utils.{CubeProjectionRenderer, SkyboxRenderer}
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{PixelImage, PixelImageDomain}
import scalismo.faces.render.ZBuffer
import scalismo.faces.parameters.{Pose, RenderParameter}

import scala.util.Try

object EnvironmentMapTest extends JFrame with InteractiveApp {
  val rootFolder = "C:/Users/someuser/Dropbox/Studium/Bachelorarbeit/Data/environments/"

  val environment: CylindricalEnvironmentMap[RGB] = {
    new CylindricalEnvironmentMap[RGB](readRawFloatTexture(new java.io.File(rootFolder + "grace_probe.float")))
  }

  val lightSamples: SH.SHProjectionSamples = SH.SHProjectionSamples(400, 5)

  /**
   * SH.project works on one scalar map, so each colour channel gets its own coefficient vector.
   */
  val lightR = SH.project(environment.map(_.r))(lightSamples)
  val lightG = SH.project(environment.map(_.g))(lightSamples)
  val lightB = SH.project(environment.map(_.b))(lightSamples)

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    // Drag offsets are scaled by 1/100, so a 100-pixel drag gives a rotation value of 1.0.
    val rot = dragged2/100.0
    val rot2 = dragged1/100.0
    // Each wheel step shrinks the scale by a factor of 1.1; for example, a wheel value of 2 gives
    // 1.1^-2 ≈ 0.826.
    val scale = math.pow(1.1, -mouseWheel*1).toFloat
    val param = RenderParameter.default.copy(pose = Pose(scale, -Vector3D.unitZ*1000, 0.0,rot2.x, rot2.y)).fitToImageSize(w, h)

    val shRotation = SH.SHRotation(rot.y,rot.x,0.0)

    // The rotation matrix acts on the raw coefficient vector, which is then turned back into SH
    // form and sinc-windowed.
    val lR = SH.denseVectorToSHVector(shRotation*lightR).windowed(SH.sincWindow)
    val lG = SH.denseVectorToSHVector(shRotation*lightG).windowed(SH.sincWindow)
    val lB = SH.denseVectorToSHVector(shRotation*lightB).windowed(SH.sincWindow)

    val buffer = ZBuffer[RGBA](w,h, RGBA.BlackTransparent)

    CubeProjectionRenderer.inLowerRight(buffer).render((lR,lG,lB))
    SkyboxRenderer.render(buffer, environment, param)

    buffer.toImage
  }

  // reads a square texture stored as consecutive RGB float triplets
  def readRawFloatTexture(file: java.io.File): PixelImage[RGB] = {
    val pixelData: IndexedSeq[RGB] = FileExtension(file).>>(s => {
        // Floats are read until the first failed read, so the pixel count comes from the stream
        // length.
        Iterator.continually(Try(s.readFloat()))
          .takeWhile(_.isSuccess)
          .toIndexedSeq
          .map(_.get)
      }).grouped(3).toIndexedSeq
      .map(d => RGB(d(0), d(1), d(2)))

    // The side length is the truncated square root, so 262144 pixels give 512.
    val size = math.sqrt(pixelData.size).toInt

    pixelData.foreach(println(_))
    println(size)

    PixelImage[RGB](PixelImageDomain(size, size), pixelData)
  }
}
