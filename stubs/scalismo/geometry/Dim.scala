// Stand-in for scalismo scalismo.geometry: dimension tags _2D/_3D and NDSpace evidence.
package scalismo.geometry

sealed trait Dim
trait _2D extends Dim
trait _3D extends Dim

trait NDSpace[D] { def dimensionality: Int }

object NDSpace {
  def apply[D <: Dim](implicit ev: NDSpace[D]): NDSpace[D] = ev
}

object Dim {
  implicit object TwoDSpace extends NDSpace[_2D] { def dimensionality = 2 }
  implicit object ThreeDSpace extends NDSpace[_3D] { def dimensionality = 3 }
}
