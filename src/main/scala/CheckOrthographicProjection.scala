/*
 * Checks that an orthographic camera (final `true` argument) with a zero view pose maps points
 * straight onto the screen. The check draws 100 random points in [0,100)^3, projects them and
 * applies the screen transform. The resulting x and y must equal the point shifted by half the
 * screen size. A second setup differing only in zNear is printed alongside for comparison.
 */
import scalismo.geometry.Point._
import breeze.numerics.abs
import scalismo.faces.parameters.{Camera, ViewParameter}
import scalismo.geometry.{EuclideanVector, Point}
import scalismo.utils.Random

object CheckOrthographicProjection extends App {

  /**
   * The fixed seed makes every run draw the same points.
   */
  implicit val rng = Random(1024L)

  for (i <- 0 until 100) {
    val p = Point(rng.scalaRandom.nextDouble()*100, rng.scalaRandom.nextDouble()*100, rng.scalaRandom.nextDouble()*100)
    val viewParam = ViewParameter(EuclideanVector(0.0, 0.0, 0.0), 0, 0, 0)
    val camera = Camera(1, Point(0,0), EuclideanVector(100,100), 100, 100000,true)
    val size = XRaySize(100,100)
    val init = XRayParameters.default.copy(camera = camera, xraySize = size, view = viewParam)

    // Its projection is only printed; the require calls below check the first setup alone.
    val init2 = init.copy(camera = init.camera.copy(zNear = 2.0))

    val pviewed = init.view.viewTransform(p)
    val q = init.camera.projection(pviewed)


    val pviewed2 = init2.view.viewTransform(p)
    val q2 = init2.camera.projection(pviewed2)

    println(s"$p $q $q2")
    println(s"${p + EuclideanVector(init.xraySize.width, init.xraySize.height, 0.0)*0.5} ${init.xraySize.screenTransform(q)} ${init2.xraySize.screenTransform(q2)}")

    require(abs(init.xraySize.screenTransform(q).x - (p.x+init.xraySize.width / 2.0)) < 1e-12,
      s"${init.xraySize.screenTransform(q).x} != ${p.x+init.xraySize.width / 2.0}" )
    require(abs(init.xraySize.screenTransform(q).y - (p.y+init.xraySize.height / 2.0)) < 1e-12,
      s"${init.xraySize.screenTransform(q).y} != ${p.y+init.xraySize.height / 2.0}")
  }

}
