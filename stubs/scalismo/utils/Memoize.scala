// Stand-in for scalismo scalismo.utils.Memoize: a function with a bounded least-recently-used result cache.
package scalismo.utils

class Memoize[In, Out](f: In => Out, cacheSize: Int) extends (In => Out) {
  private val cache = new java.util.LinkedHashMap[In, Out](16, 0.75f, true) {
    override def removeEldestEntry(e: java.util.Map.Entry[In, Out]): Boolean = size > cacheSize
  }
  def apply(x: In): Out = {
    val hit = cache.synchronized(if (cache.containsKey(x)) Some(cache.get(x)) else None)
    hit.getOrElse { val y = f(x); cache.synchronized(cache.put(x, y)); y }
  }
}

object Memoize {
  def apply[In, Out](f: In => Out, cacheSize: Int): Memoize[In, Out] = new Memoize(f, cacheSize)
}
