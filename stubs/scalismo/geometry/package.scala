// Stand-in for scalismo scalismo.geometry package object: the newer name EuclideanVector aliases Vector.
package scalismo

package object geometry {
  type EuclideanVector[D <: Dim] = Vector[D]
  val EuclideanVector: Vector.type = Vector
}
