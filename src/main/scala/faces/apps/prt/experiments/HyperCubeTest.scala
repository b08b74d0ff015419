/*
 * Prints interpolation results from a unit 3-cube and from a one-dimensional cube with values 1
 * and 2.
 */
package faces.apps.prt.experiments

import breeze.linalg.DenseVector
import faces.apps.prt.experiments.momo.transfermodelling.HyperCube

object HyperCubeTest extends App {
  val indices = HyperCube.getVertexIndices(3)
  /**
   * Turns each boolean index into a 0/1 coordinate vector, so corner values equal corner
   * positions.
   */
  val vertices = indices.map(v => new DenseVector(Range(0,3).map(x=>v(x)).map{ case true => 1.0 case false => 0.0 }.toArray))
  println(vertices)
  val hyperCube = new HyperCube(vertices)
  println(hyperCube.interpolate(DenseVector(0.5, 0.1, -2.0)))

  val hyperCube2 = new HyperCube[Double](IndexedSeq(1.0, 2.0))
  println(hyperCube2.interpolate(DenseVector(0.5)))
}
