package ch.dorralia.cs.gravis

import scala.concurrent.Await
import java.io.File
import scala.concurrent.Future
import scala.concurrent.duration.Duration

/**
  * Helpers for the tutorial package.
  *
  * The implicit classes below add methods to existing classes without inheriting from them. They are
  * private to the `tutorial` package, so these methods are only visible inside it.
  */
package object tutorial {

  /**
    * Passes the value to a function, e.g. for its side effects, and returns the value itself.
    *
    * Example:
    * val someResult = someArgument.also { arg => ...possibly long calculation... }
    *
    * @param any the object on which this is declared
    * @tparam T type of 'any'
    */
  implicit private[tutorial] class AlsoExtension[T](val any: T) {
    /**
     * Runs f for its effect and hands back the same value, so it can sit inside an expression; an
     * exception thrown by f propagates and nothing is returned.
     */
    def also[B](f: T => Unit): T = {
      f(any)
      any
    }
  }

  /**
    * Waits for the result of a future. Use sparingly.
    *
    * Example:
    * val futureResult = computeSomethingIn3Seconds()
    * val someResult = futureResult await Duration.Inf // waits without a time limit
    * @param future the future to wait for
    * @tparam T type of the result
    */
  implicit private[tutorial] class FutureExtension[T](val future: Future[T]) {
    /**
     * Blocks the calling thread; a failed future rethrows its exception, and a TimeoutException is
     * thrown if the duration runs out first.
     */
    def await(duration: Duration) = Await.result(future, duration)
  }

  /**
   * Not package-private like the classes above, so importing it lets any String stand where a File
   * is expected.
   */
  implicit def string2File(fileName : String) : File = new File(fileName)
}
