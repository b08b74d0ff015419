// Stand-in for scalismo-faces scalismo.faces.parameters scene description: RenderParameter (pose, camera, image size,
// lights, MoMo instance, colour transform), Pose, Camera (+ its projection), ImageSize, ViewParameter, DirectionalLight.
// Frames: model --pose.transform--> eye (camera at the origin looking down -z, y up) --camera.projection--> NDC
// --imageSize.screenTransform--> pixels (origin top-left, y down). Lights are given in eye coordinates.
// Shading of a surface point with albedo a, eye normal n, direction to the eye v:
//   colour = colorTransform(a * (sum_i k(l_i) c_i Y_i(n) + ambient + diffuse * max(0, n.d)) + specular * max(0, n.h)^shininess)
// with the environment map's coefficients c_i, Lambert kernel k (SphericalHarmonicsLight.lambertKernel), directional
// light direction d, h = normalize(d + v); alpha = a's alpha.
package scalismo.faces.parameters

import breeze.linalg.DenseMatrix
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImageDomain
import scalismo.faces.mesh.{ColorNormalMesh3D, VertexColorMesh3D}
import scalismo.faces.numerics.SphericalHarmonics
import scalismo.faces.render.{Affine3D, InvertibleTransform3D, PixelShader, PointShader, Rotation3D}
import scalismo.geometry.{Point, Vector, _2D, _3D}
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, TriangleId, TriangleMesh3D}

case class RenderParameter(pose: Pose, camera: Camera, imageSize: ImageSize, environmentMap: SphericalHarmonicsLight,
                           directionalLight: DirectionalLight, momo: MoMoInstance, colorTransform: RenderParameter.ColorTransform) {
  def withPose(p: Pose): RenderParameter = copy(pose = p)
  def withCamera(c: Camera): RenderParameter = copy(camera = c)
  def withImageSize(s: ImageSize): RenderParameter = copy(imageSize = s)
  def withEnvironmentMap(l: SphericalHarmonicsLight): RenderParameter = copy(environmentMap = l)
  def withDirectionalLight(l: DirectionalLight): RenderParameter = copy(directionalLight = l)
  def withMoMo(m: MoMoInstance): RenderParameter = copy(momo = m)
  def noEnvironmentMap: RenderParameter = copy(environmentMap = SphericalHarmonicsLight(IndexedSeq.empty))
  /** Albedo rendering: uniform white light, no directional light, neutral colour transform. */
  def noLightAndColor: RenderParameter =
    copy(environmentMap = SphericalHarmonicsLight.ambientWhite, directionalLight = DirectionalLight.off, colorTransform = RenderParameter.neutral)

  /** New image size; the sensor grows to the new aspect so the old field of view stays inside. */
  def fitToImageSize(width: Int, height: Int): RenderParameter = {
    val mmPerPixel = math.max(camera.sensorSize.x / width, camera.sensorSize.y / height)
    copy(imageSize = ImageSize(width, height), camera = camera.copy(sensorSize = Vector(width * mmPerPixel, height * mmPerPixel)))
  }
  /** New image size; the sensor keeps its height and takes the new aspect. */
  def forImageSize(width: Int, height: Int): RenderParameter =
    copy(imageSize = ImageSize(width, height), camera = camera.copy(sensorSize = Vector(camera.sensorSize.y * width / height, camera.sensorSize.y)))

  def modelViewTransform: Affine3D = pose.transform
  def pointShader: PointShader = camera.projection.pointShader(modelViewTransform)
  /** Model point -> pixel coordinates (z: device depth). */
  def renderTransform: InvertibleTransform3D = RenderParameter.chain(imageSize.screenTransform, camera.projection, modelViewTransform)

  def pixelShader(mesh: VertexColorMesh3D): PixelShader[RGBA] = pixelShader(mesh.shape, mesh.color, mesh.shape.vertexNormals)
  def pixelShader(mesh: ColorNormalMesh3D): PixelShader[RGBA] = pixelShader(mesh.shape, mesh.color, mesh.normals)

  private def pixelShader(shape: TriangleMesh3D, color: MeshSurfaceProperty[RGBA], normals: MeshSurfaceProperty[Vector[_3D]]): PixelShader[RGBA] = {
    val sh = environmentMap.coefficients.zipWithIndex.map { case (c, i) => c * SphericalHarmonicsLight.lambertKernel(i) }
    val dl = directionalLight
    val d = dl.direction.normalize
    val specular = dl.specular != RGB.Black
    val mv = modelViewTransform
    new PixelShader[RGBA] {
      def apply(t: TriangleId, b: BarycentricCoordinates, s: Point[_3D]): RGBA = {
        val a = color(t, b)
        val n = mv(normals(t, b)).normalize
        val env = sh.indices.foldLeft(Vector(0, 0, 0))((acc, i) => acc + sh(i) * SphericalHarmonics.shBasisFunctionDirect(i, n))
        val light = RGB(env.x, env.y, env.z) + dl.ambient + dl.diffuse * math.max(0.0, n dot d)
        val lit = RGB(a.r * light.r, a.g * light.g, a.b * light.b)
        val spec = if (!specular) RGB.Black else {
          val h = (d - mv(shape.position(t, b)).toVector.normalize).normalize
          dl.specular * math.pow(math.max(0.0, n dot h), dl.shininess)
        }
        RGBA(colorTransform(lit + spec), a.a)
      }
    }
  }
}

object RenderParameter {
  /** c -> gain * (L + colorContrast * (c - L)) + offset per channel, L = luminance of c. */
  case class ColorTransform(gain: RGB, colorContrast: Double, offset: RGB) {
    def apply(c: RGB): RGB = {
      val g = RGB(c.luminance)
      val t = g + (c - g) * colorContrast
      RGB(gain.r * t.r + offset.r, gain.g * t.g + offset.g, gain.b * t.b + offset.b)
    }
    def invert(c: RGB): RGB = {
      val t = RGB((c.r - offset.r) / gain.r, (c.g - offset.g) / gain.g, (c.b - offset.b) / gain.b)
      val g = RGB(t.luminance)
      g + (t - g) * (1.0 / colorContrast)
    }
  }
  private[faces] val neutral = ColorTransform(RGB.White, 1.0, RGB.Black)

  /** 720 x 480, 50 mm lens on a 36 x 24 mm sensor, face 1 m away, uniform white light. */
  val default: RenderParameter = RenderParameter(Pose.away1m, Camera.for35mmFilm(50), ImageSize(720, 480),
    SphericalHarmonicsLight.ambientWhite, DirectionalLight.off, MoMoInstance.empty, neutral)
  /** default at 512 x 512 (24 x 24 mm sensor). */
  val defaultSquare: RenderParameter = default.forImageSize(512, 512)

  private[faces] def chain(ts: InvertibleTransform3D*): InvertibleTransform3D = new InvertibleTransform3D {
    def apply(p: Point[_3D]): Point[_3D] = ts.foldRight(p)((t, q) => t(q))
    def inverted: InvertibleTransform3D = chain(ts.reverse.map(_.inverted): _*)
  }
}

/** Model -> eye: p -> translation + R (scaling p), R = Rz(roll) Ry(yaw) Rx(pitch). */
case class Pose(scaling: Double, translation: Vector[_3D], roll: Double, yaw: Double, pitch: Double) {
  def transform: Affine3D = new Affine3D(Rotation3D.fromEulerXYZ(pitch, yaw, roll).rotationMatrix.toBreezeMatrix * scaling, translation)
  def withYaw(a: Double): Pose = copy(yaw = a)
  def withPitch(a: Double): Pose = copy(pitch = a)
}

object Pose {
  val away1m: Pose = Pose(1.0, Vector(0, 0, -1000), 0, 0, 0)
}

/** Lens focal length and sensor size in mm; principalPoint is an offset in device coordinates; zNear/zFar: eye depths
  * mapped to device z -1 and 1. Perspective: x_ndc = f x / (-z) / (sensor.x / 2) + pp.x; orthographic: x / (sensor.x / 2). */
case class Camera(focalLength: Double, principalPoint: Point[_2D], sensorSize: Vector[_2D], zNear: Double, zFar: Double, orthographic: Boolean) {
  def projection: Camera.Projection = new Camera.Projection(this)
}

object Camera {
  val sensor35mm: Vector[_2D] = Vector(36, 24)
  def for35mmFilm(focalLength: Double): Camera = Camera(focalLength, Point(0, 0), sensor35mm, 10, 1e7, orthographic = false)

  /** Eye -> device coordinates. */
  class Projection(c: Camera) extends InvertibleTransform3D { self =>
    private val (n, f, sx, sy) = (c.zNear, c.zFar, c.sensorSize.x / 2, c.sensorSize.y / 2)
    private def scale(d: Double): Double = if (c.orthographic) 1.0 else c.focalLength / d
    private def depth(d: Double): Double = if (c.orthographic) (2 * d - f - n) / (f - n) else (f + n) / (f - n) - 2 * f * n / ((f - n) * d)
    def apply(p: Point[_3D]): Point[_3D] = {
      val d = -p.z
      Point(p.x * scale(d) / sx + c.principalPoint.x, p.y * scale(d) / sy + c.principalPoint.y, depth(d))
    }
    def inverted: InvertibleTransform3D = new InvertibleTransform3D {
      def apply(q: Point[_3D]): Point[_3D] = {
        val d = if (c.orthographic) ((f - n) * q.z + f + n) / 2 else 2 * f * n / (f + n - (f - n) * q.z)
        Point((q.x - c.principalPoint.x) * sx / scale(d), (q.y - c.principalPoint.y) * sy / scale(d), -d)
      }
      def inverted: InvertibleTransform3D = self
    }
    def pointShader(modelView: Affine3D): PointShader = new PointShader {
      def apply(p: Point[_3D]): Point[_3D] = self(modelView(p))
      override private[faces] def w(p: Point[_3D]): Double = if (c.orthographic) 1.0 else -modelView(p).z
    }
  }
}

case class ImageSize(width: Int, height: Int) {
  /** Device -> pixel coordinates: x (-1..1) -> 0..width, y (1..-1) -> 0..height, z unchanged. */
  def screenTransform: InvertibleTransform3D =
    new Affine3D(DenseMatrix((width / 2.0, 0.0, 0.0), (0.0, -height / 2.0, 0.0), (0.0, 0.0, 1.0)), Vector(width / 2.0, height / 2.0, 0))
  def domain: PixelImageDomain = PixelImageDomain(width, height)
}

/** World -> eye: p -> Rx(a1) Ry(a2) Rz(a3) (p + translation). */
case class ViewParameter(translation: Vector[_3D], a1: Double, a2: Double, a3: Double) {
  def viewTransform: Affine3D = {
    val r = Rotation3D.xyz(a1, a2, a3)
    val rt = new Affine3D(r, Vector(0, 0, 0))
    new Affine3D(r, rt(translation))
  }
}

object ViewParameter {
  val away1m: ViewParameter = ViewParameter(Vector(0, 0, -1000), 0, 0, 0)
}

/** Light from `direction` (pointing towards the light), in eye coordinates. */
case class DirectionalLight(ambient: RGB, diffuse: RGB, direction: Vector[_3D], specular: RGB, shininess: Double = 10.0)

object DirectionalLight {
  private[faces] val off = DirectionalLight(RGB.Black, RGB.Black, Vector(0, 0, 1), RGB.Black)
}
