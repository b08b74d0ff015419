/*
 * Bundles the camera, screen size and view pose of an X-ray projection and composes them into one
 * point mapping. renderTransform applies the view transform, then the camera projection's point
 * shader, then the screen transform. The companion object holds presets: a default, a side view,
 * and four views placed at plus or minus a source-object distance along X or Y.
 */
import scalismo.faces.parameters._
import scalismo.faces.render._
import scalismo.geometry._
import scala.math._

case class XRayParameters(camera: Camera, xraySize: XRaySize, view: ViewParameter) {
  def viewTransform: Affine3D = view.viewTransform
  /**
   * The shader is built from the view transform, so renderTransform must not apply the view again.
   */
  def pointShader: PointShader = camera.projection.pointShader(viewTransform)

  def renderTransform: Point[_3D] => Point[_3D] = { p: Point[_3D] => xraySize.screenTransform(pointShader(p)) }
}

object XRayParameters {

  /**
   * Perspective camera (orthographic flag false) with principal point at the origin, 35 mm sensor
   * and depth range 1 to 1e7.
   */
  private def defCam(focalLength: Double) = Camera(focalLength, Point2D.origin, Camera.sensor35mm, 1, 1e7, false)

  val default = XRayParameters(
    Camera.for35mmFilm(100),
    XRaySize(640, 480),
    ViewParameter.away1m
  )

  val side = XRayParameters(
    Camera.for35mmFilm(1000),
    XRaySize(640, 480),
    ViewParameter(EuclideanVector( 1000.0, 0.0, 0.0), 0.0, Pi / 2, 0.0)
  )

    def positiveX(sourceObjectDistance: Double = 1100) =
    {
      val view = ViewParameter(
        EuclideanVector(sourceObjectDistance, 0, 0),
        Pi/2,
        0.0,
        -Pi/2
      )
      // The focal length equals the source-object distance, so the default call gives 1100.
      val camera = defCam(sourceObjectDistance)
      val size = XRaySize(640, 480)

      XRayParameters(camera, size, view)
    }

  def negativeX(sourceObjectDistance: Double = 1100) =
    {
      val view = ViewParameter(
        EuclideanVector(-sourceObjectDistance, 0, 0),
        Pi/2,
        0.0,
        Pi/2
      )
      val camera = defCam(sourceObjectDistance)
      val size = XRaySize(640, 480)

      XRayParameters(camera, size, view)
    }

  def positiveY(sourceObjectDistance: Double = 1100) =
  {
    val view = ViewParameter(
      EuclideanVector(0, sourceObjectDistance, 0),
      -Pi/2,
      0.0,
      0.0
    )
    val camera = defCam(sourceObjectDistance)
    val size = XRaySize(640, 480)

    XRayParameters(camera, size, view)
  }

  def negativeY(sourceObjectDistance: Double = 1100) =
  {
    val view = ViewParameter(
      EuclideanVector(0, -sourceObjectDistance, 0),
      Pi/2,
      Pi,
      0.0
    )
    val camera = defCam(sourceObjectDistance)
    val size = XRaySize(640, 480)

    XRayParameters(camera, size, view)
  }
}
