// Stand-in for scalismo scalismo.common.UnstructuredPointsDomain: an indexed point set; pointId looks up a hash index (first occurrence wins), findClosestPoint scans linearly.
package scalismo.common

import scalismo.geometry.{Dim, Point}

class UnstructuredPointsDomain[D <: Dim](pointSeq: IndexedSeq[Point[D]]) {
  def numberOfPoints: Int = pointSeq.length
  def points: Iterator[Point[D]] = pointSeq.iterator
  def pointIds: Iterator[PointId] = pointSeq.indices.iterator.map(PointId(_))
  def pointsWithId: Iterator[(Point[D], PointId)] = pointSeq.iterator.zipWithIndex.map { case (p, i) => (p, PointId(i)) }
  private lazy val idOf: Map[Point[D], PointId] = pointSeq.indices.reverseIterator.map(i => pointSeq(i) -> PointId(i)).toMap
  def pointId(p: Point[D]): Option[PointId] = idOf.get(p)
  def findClosestPoint(p: Point[D]): PointWithId[D] = {
    // Scans every point, where scalismo queries a kd-tree; equally near points resolve to the
    // lowest index.
    val i = pointSeq.indices.minBy(i => (pointSeq(i) - p).norm2)
    PointWithId(pointSeq(i), PointId(i))
  }
}

object UnstructuredPointsDomain {
  def apply[D <: Dim](points: IndexedSeq[Point[D]]): UnstructuredPointsDomain[D] = new UnstructuredPointsDomain(points)
}
