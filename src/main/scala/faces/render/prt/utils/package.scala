/*
 * Adds an implicit combineWith to SurfacePointProperty that pairs two per-vertex arrays index by
 * index through a function into a new property on the first one's triangulation.
 */
package faces.render.prt

package object utils {

  import scala.collection.mutable.ArrayBuffer
  import scalismo.mesh.SurfacePointProperty
  import scalismo.numerics.ValueInterpolator

  implicit class SurfacePointPropertyExtension[A](private val spp: SurfacePointProperty[A]) {
    def combineWith[C, B](that: SurfacePointProperty[B])(f: (A, B) => C)(implicit ops: ValueInterpolator[C]): SurfacePointProperty[C] = {
      val a = spp.pointData
      val b = that.pointData
      // Both properties must hold the same number of values, or require throws
      // IllegalArgumentException.
      require(a.size == b.size)

      new SurfacePointProperty(spp.triangulation, ArrayBuffer.tabulate(a.size) { i => f(a(i), b(i)) })
    }
  }
}
