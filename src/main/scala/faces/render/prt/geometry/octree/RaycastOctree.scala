/*
 * Builds an octree over a mesh's triangles and answers ray queries on it. Insertion pushes a
 * triangle into every child whose box overlaps it, so one triangle can sit in several leaves, and
 * a full leaf splits into eight children. raycast tests all objects in every hit leaf. fastRaycast
 * descends into hit children nearest box first and skips those beyond the best hit. raycastAny
 * stops at the first hit. Because nonEmpty is cached on first use, all insertions need to happen
 * before the first raycastNodes or fastRaycast call.
 */
package faces.render.prt.geometry.octree

import faces.render.prt.geometry.{AABB, Bounded, Ray, RaycastResult, Raycastable, Triangle}
import scalismo.mesh.TriangleMesh3D

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable

/** a octree that only stores raycastables */
class RaycastNode private (root : RaycastNode, parent : RaycastNode, aabb : AABB, val maxDepth : Int) extends OctreeNode[RaycastNode](root, parent, aabb) {

  def this (aabb : AABB, maxDepth : Int) = this(null, null, aabb, maxDepth)

  import RaycastOctree.Utils.sortArrayInsert

  /**
   * Triangles held while this node is a leaf; cleared on expansion once they have been moved into
   * the children.
   */
  val objects : mutable.ArrayBuffer[Raycastable with Bounded] = new mutable.ArrayBuffer[Raycastable with Bounded]()

  override protected def getChildInstance(aabb : AABB) : RaycastNode = {
    new RaycastNode(root, this, aabb, this.maxDepth)
  }

  /**
   * Does nothing when the node's box misses the triangle's bounds. The split check runs before the
   * new triangle is added, so a leaf below maxDepth holds up to 11 triangles and splits on the
   * 12th. At maxDepth a leaf grows without limit.
   */
  def insertTriangle(t : Triangle) : Unit = {
    if (aabb overlaps t.bounds) {
      if (isLeaf && depth < maxDepth && objects.size > 10) {
        expand()
        for {
          o <- objects
          i <- 0 until 8
        } {
          apply(i).insertTriangle(o.asInstanceOf[Triangle]) //todo generify...
        }
        objects.clear()
      }
      if (isLeaf) {
        objects += t
      } else {
        for {
          i <- 0 until 8
        } {
          apply(i).insertTriangle(t)
        }
      }
    }
  }

  /**
   * Lazy, so it is evaluated only once; subtrees whose leaves are all empty are then skipped by
   * both raycastNodes and fastRaycast.
   */
  private lazy val nonEmpty : Boolean = if (isLeaf) {
    objects.nonEmpty
  } else {
    children.exists(x => x.nonEmpty)
  }

  /**
   * Collects hit, non-empty leaves depth first in child order 0 to 7, not by distance.
   */
  def raycastNodes(r : Ray, nodes : ArrayBuffer[RaycastNode]) : Unit = {
    if (nonEmpty) {
      if (aabb intersects r) {
        if (isLeaf) {
          nodes += this
        } else {
          var i = 0
          while (i < 8) {
            apply(i).raycastNodes(r, nodes)
            i += 1
          }
        }
      }
    }
  }

  def fastRaycast(r : Ray) : Option[RaycastResult] = {
    //visit the hit children in order of their bounding box distance
    var closest : Option[RaycastResult] = None //todo cache/unroll

    if (isLeaf) {
      var i = 0
      while (i < objects.size) {
        val hit = objects(i) raycast r
        if (hit.isDefined && (closest.isEmpty || closest.get.t > hit.get.t)) {
          closest = hit
        }
        i += 1
      }
    } else {
      // Records box hit distances for at most four non-empty children whose boxes the ray hits;
      // any hit child after the fourth is not visited.
      var count = 0
      val distances = new Array[Double](4)
      val indices = new Array[Int](4)
      var i = 0
      while (i < 8) {
        val x = children(i)
        if (count < 4 && x.nonEmpty) {
          //only if we did not already fill cache
          val hit = x.aabb raycast r
          if (hit.isDefined) {
            distances(count) = hit.get.t
            indices(count) = i
            count += 1
          }
        }
        i += 1
      }

      // Nearest box first; a child whose box distance is not below the best hit so far cannot hold
      // a closer hit and is skipped.
      sortArrayInsert(distances, indices, count)

      i = 0
      while (i < count) {
        val dist = distances(i)
        if (closest.isEmpty || closest.get.t > dist) {
          val hit = children(indices(i)) fastRaycast r
          if (hit.isDefined && (closest.isEmpty || closest.get.t > hit.get.t)) {
            closest = hit
          }
        }
        i += 1
      }
    }

    closest
  }

  /**
   * Keeps the smallest t over all objects in hit leaves; a triangle stored in several leaves is
   * just tested again.
   */
  def raycast(r : Ray) : Option[RaycastResult] = {
    val nodes = new ArrayBuffer[RaycastNode](256)
    raycastNodes(r, nodes)

    var closest : Option[RaycastResult] = None
    var i = 0
    while (i < nodes.size) {
      val objects = nodes(i).objects
      var j = 0
      while (j < objects.size) {
        val hit = objects(j) raycast r
        if (hit.isDefined && (closest.isEmpty || closest.get.t > hit.get.t)) {
          closest = hit
        }
        j += 1
      }
      i += 1
    }
    closest
  }

  def raycastAny(r : Ray) : Option[RaycastResult] = {
    // Returns the first hit found, not the nearest: this node's objects from last to first, then
    // each child's nearest hit in order 0 to 7.
    if (aabb intersects r) {

      // try objects and then children
      val fromObjects = objects.indices.reverse.iterator.map(i => objects(i) raycast r).collectFirst{case Some(result) => result}
      fromObjects.orElse {

        if (isLeaf)
          None
        else
          (0 until 8).iterator.map(apply(_) raycast r).collectFirst{case Some(hit) => hit}
      }

    } else
      None
  }



}

object RaycastOctree {

  @inline def swapNext(dat : Array[Double], idx : Array[Int], i : Int) : Unit = {
    val j = i + 1
    if (dat(i) > dat(j)) {
      val t = dat(j)
      val p = idx(j)
      dat(j) = dat(i)
      idx(j) = idx(i)
      dat(i) = t
      idx(i) = p
    }
  }

  /** creates a raycast capable octree from the given mesh */
  def apply(mesh : TriangleMesh3D, depth : Int) : RaycastNode = {
    import scalismo.geometry.Vector

    implicit class MeshHelper(mesh : TriangleMesh3D) {
      def apply(i : Int) = scalismo.geometry.Point.parametricToConcrete3D(mesh.position(i))
    }

    val aabb = {
      val vertices = mesh.position.pointData map (v => Vector.parametricToConcrete3D(v.toVector))
      AABB(vertices)
    }

    // Root box is the vertex bounding box with its size scaled by 1.1; depth limits splitting.
    val octree = new RaycastNode(aabb withSize aabb.size * 1.1, depth)
    mesh.triangulation.triangleIds map (id => Triangle(mesh, id.id)) foreach octree.insertTriangle

    octree
  }

  private[octree] object Utils {
    @inline def swapNext(dat : Array[Double], idx : Array[Int], i : Int) : Unit = {
      val j = i + 1
      if (dat(i) > dat(j)) {
        val t = dat(j)
        val p = idx(j)
        dat(j) = dat(i)
        idx(j) = idx(i)
        dat(i) = t
        idx(i) = p
      }
    }

    /**
     * Sorts the first c distances ascending, moving indices with them, for c up to 4. Example,
     * distances 3, 1, 2 with c = 3: the swap at 0 gives 1, 3, 2, the swap at 1 gives 1, 2, 3, and
     * the final swap at 0 changes nothing.
     */
    @inline def sortArrayInsert(distances : Array[Double], indices : Array[Int], c : Int) : Unit = {
      if (c > 1) swapNext(distances, indices, 0)
      if (c > 2) { swapNext(distances, indices, 1); swapNext(distances, indices, 0); }
      if (c > 3) { swapNext(distances, indices, 2); swapNext(distances, indices, 1); swapNext(distances, indices, 0); }
    }
  }

}
