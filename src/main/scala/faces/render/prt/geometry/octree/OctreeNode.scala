package faces.render.prt.geometry.octree

import faces.render.prt.geometry.AABB
import scalismo.geometry.Vector3D

/** Octree node; `expand()` splits it once into eight children (child k takes the upper half on x/y/z by bit 0/1/2 of k). */
abstract class OctreeNode[T <: OctreeNode[T]](val root: T, val parent: T, val aabb: AABB) {
  protected def getChildInstance(aabb: AABB): T

  private var childNodes: IndexedSeq[T] = IndexedSeq.empty
  def children: IndexedSeq[T] = childNodes
  def apply(i: Int): T = childNodes(i)
  def isLeaf: Boolean = childNodes.isEmpty
  val depth: Int = if (parent == null) 0 else parent.depth + 1

  def expand(): Unit = if (isLeaf) {
    val h = aabb.size * 0.5
    childNodes = (0 until 8).map { k =>
      val min = aabb.min + Vector3D(h.x * (k & 1), h.y * ((k >> 1) & 1), h.z * ((k >> 2) & 1))
      getChildInstance(AABB(min, min + h))
    }
  }
}
