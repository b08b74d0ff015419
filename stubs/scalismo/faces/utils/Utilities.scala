// Stand-in for scalismo-faces scalismo.faces.utils: ResourceManagement (close after use) and LanguageUtilities.
package scalismo.faces.utils

object ResourceManagement {
  /** f(resource), closing the resource afterwards in any case. */
  def using[R <: AutoCloseable, T](resource: R)(f: R => T): T = try f(resource) finally resource.close()
}

object LanguageUtilities {
  /** Runs block and prints its wall-clock duration under label. */
  def time[A](label: String)(block: => A): A = {
    val start = System.nanoTime()
    val result = block
    println(f"$label: ${(System.nanoTime() - start) / 1e9}%.3f s")
    result
  }

  /** Applies f to a and returns a. */
  def withMutable[A](a: A)(f: A => Unit): A = { f(a); a }
}
