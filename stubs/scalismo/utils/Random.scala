// Stand-in for scalismo scalismo.utils.Random: a seeded random source passed implicitly.
package scalismo.utils

class Random(seed: Long) {
  val scalaRandom: scala.util.Random = new scala.util.Random(seed)
  def rng: Random = this
}

object Random {
  def apply(seed: Long): Random = new Random(seed)
}
