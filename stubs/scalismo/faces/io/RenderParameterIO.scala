// Stand-in for scalismo-faces scalismo.faces.io.RenderParameterIO: RenderParameter as a text file (.rps).
// Layout: UTF-8, one "key v1 v2 ..." line per field, values separated by single spaces, keys in any order:
//   pose.scaling s | pose.translation x y z | pose.roll a | pose.yaw a | pose.pitch a   (angles in radians)
//   camera.focalLength f | camera.principalPoint x y | camera.sensorSize w h | camera.zNear n | camera.zFar f
//   camera.orthographic true|false | imageSize width height
//   environmentMap r0 g0 b0 r1 g1 b1 ...          (one r g b triple per SH coefficient; none for an empty map)
//   directionalLight.ambient r g b | directionalLight.diffuse r g b | directionalLight.direction x y z
//   directionalLight.specular r g b | directionalLight.shininess s
//   momo.shape c... | momo.color c... | momo.expression c...   (coefficient lists, possibly empty)
//   momo.modelURI uri                                          (nothing after the key for no URI)
//   colorTransform.gain r g b | colorTransform.colorContrast c | colorTransform.offset r g b
package scalismo.faces.io

import java.io.{File, PrintWriter}
import java.net.URI
import scala.io.Source
import scala.util.Try
import scalismo.faces.color.RGB
import scalismo.faces.parameters._
import scalismo.geometry.{Point, Vector}

object RenderParameterIO {
  def write(rp: RenderParameter, file: File): Try[Unit] = Try {
    def rgb(c: RGB) = Seq(c.r, c.g, c.b)
    val p = rp.pose; val c = rp.camera; val l = rp.directionalLight; val m = rp.momo; val t = rp.colorTransform
    val lines = Seq[(String, Seq[Any])](
      "pose.scaling" -> Seq(p.scaling), "pose.translation" -> p.translation.toArray.toSeq,
      "pose.roll" -> Seq(p.roll), "pose.yaw" -> Seq(p.yaw), "pose.pitch" -> Seq(p.pitch),
      "camera.focalLength" -> Seq(c.focalLength), "camera.principalPoint" -> Seq(c.principalPoint.x, c.principalPoint.y),
      "camera.sensorSize" -> Seq(c.sensorSize.x, c.sensorSize.y), "camera.zNear" -> Seq(c.zNear), "camera.zFar" -> Seq(c.zFar),
      "camera.orthographic" -> Seq(c.orthographic), "imageSize" -> Seq(rp.imageSize.width, rp.imageSize.height),
      "environmentMap" -> rp.environmentMap.coefficients.flatMap(_.toArray),
      "directionalLight.ambient" -> rgb(l.ambient), "directionalLight.diffuse" -> rgb(l.diffuse),
      "directionalLight.direction" -> l.direction.toArray.toSeq, "directionalLight.specular" -> rgb(l.specular),
      "directionalLight.shininess" -> Seq(l.shininess),
      "momo.shape" -> m.shape, "momo.color" -> m.color, "momo.expression" -> m.expression, "momo.modelURI" -> Option(m.modelURI).toSeq,
      "colorTransform.gain" -> rgb(t.gain), "colorTransform.colorContrast" -> Seq(t.colorContrast), "colorTransform.offset" -> rgb(t.offset))
    val w = new PrintWriter(file, "UTF-8")
    try lines.foreach { case (k, v) => w.println((k +: v.map(_.toString)).mkString(" ")) } finally w.close()
  }

  def read(file: File): Try[RenderParameter] = Try {
    val src = Source.fromFile(file, "UTF-8")
    val m = try src.getLines().map(_.trim.split(" ")).filter(_.head.nonEmpty).map(a => a.head -> a.tail.toIndexedSeq).toMap finally src.close()
    def d(k: String): IndexedSeq[Double] = m(k).map(_.toDouble)
    def s(k: String): Double = d(k).head
    def rgb(k: String): RGB = { val v = d(k); RGB(v(0), v(1), v(2)) }
    def vec(k: String) = { val v = d(k); Vector(v(0), v(1), v(2)) }
    RenderParameter(
      Pose(s("pose.scaling"), vec("pose.translation"), s("pose.roll"), s("pose.yaw"), s("pose.pitch")),
      Camera(s("camera.focalLength"), Point(d("camera.principalPoint")(0), d("camera.principalPoint")(1)),
        Vector(d("camera.sensorSize")(0), d("camera.sensorSize")(1)), s("camera.zNear"), s("camera.zFar"), m("camera.orthographic").head.toBoolean),
      ImageSize(d("imageSize")(0).toInt, d("imageSize")(1).toInt),
      SphericalHarmonicsLight(d("environmentMap").grouped(3).map(v => Vector(v(0), v(1), v(2))).toIndexedSeq),
      DirectionalLight(rgb("directionalLight.ambient"), rgb("directionalLight.diffuse"), vec("directionalLight.direction"),
        rgb("directionalLight.specular"), s("directionalLight.shininess")),
      MoMoInstance(d("momo.shape"), d("momo.color"), d("momo.expression"), m("momo.modelURI").headOption.map(new URI(_)).orNull),
      RenderParameter.ColorTransform(rgb("colorTransform.gain"), s("colorTransform.colorContrast"), rgb("colorTransform.offset")))
  }
}
