// Stand-in for scalismo scalismo.common.{PointId, PointWithId}: vertex index and a point tagged with its index.
package scalismo.common

import scala.language.implicitConversions
import scalismo.geometry.{Dim, Point}

case class PointId(id: Int) {
  /** Member, since Predef's any2stringadd would otherwise win over the PointId => Int conversion. */
  def +(offset: Int): Int = id + offset
}

object PointId {
  implicit def pointIdToInt(p: PointId): Int = p.id
  implicit def intToPointId(i: Int): PointId = PointId(i)
}

case class PointWithId[D <: Dim](point: Point[D], id: PointId)
