package faces.render.prt.numerics

import scalismo.geometry.{Vector, Vector3D, _3D}

/** A fixed, ordered set of unit directions; equal (and hashed) by coordinates, so a grid and its stored copy match. */
final class VectorsOnUnitSphere private (val directions: IndexedSeq[Vector3D]) {
  def toIndexedSeq: IndexedSeq[Vector[_3D]] = directions
  def size: Int = directions.size
  override def equals(other: Any): Boolean = other match {
    case o: VectorsOnUnitSphere => directions == o.directions
    case _ => false
  }
  override def hashCode: Int = directions.hashCode
}

object VectorsOnUnitSphere {
  def apply(n: Int, algorithm: Algorithm): VectorsOnUnitSphere = algorithm(n)
  def apply(directions: IndexedSeq[Vector[_3D]]): VectorsOnUnitSphere = new VectorsOnUnitSphere(directions.map(Vector.parametricToConcrete3D))
  def toIndexedSeq(v: VectorsOnUnitSphere): IndexedSeq[Vector[_3D]] = v.toIndexedSeq

  sealed trait Algorithm { def apply(n: Int): VectorsOnUnitSphere }

  /** k = round(√n) squared equal-area cells: cos θ = 1 − 2(i + ½)/k, φ = 2π(j + ½)/k. */
  case object SphericalGrid extends Algorithm {
    def apply(n: Int): VectorsOnUnitSphere = {
      val k = math.max(1, math.round(math.sqrt(n)).toInt)
      new VectorsOnUnitSphere(for (i <- 0 until k; j <- 0 until k) yield {
        val cosTheta = 1 - 2 * (i + 0.5) / k
        val sinTheta = math.sqrt(1 - cosTheta * cosTheta)
        val phi = 2 * math.Pi * (j + 0.5) / k
        Vector3D(sinTheta * math.cos(phi), sinTheta * math.sin(phi), cosTheta)
      })
    }
  }
}
