/*
 * Adds up nanosecond time over repeated start/stop pairs and counts the starts. apply times one
 * block and returns its result, and the companion also prints the total.
 */
package faces.apps.prt.diagnostics

class Stopwatch(val name: Option[String] = None) {
  private var _start: Long = 0
  private var _runtime: Long = 0
  private var _cycles: Long = 0

  def runtime: Long = _runtime

  def start() = {
    _cycles += 1
    _start = System.nanoTime()
  }

  def stop() = {
    _runtime += (System.nanoTime() - _start)
  }

  def reset() = {
    _runtime = 0
    _cycles = 0
  }

  def apply[T](f : => T) = {
    start()
    val result = f
    stop()
    result
  }

  def print(): Unit = {
    // Integer division truncates, so 2,500,000 ns prints as 2 ms.
    val dtime = _runtime / 1000000
    val c = _cycles
    Console.out.println(s"${name.getOrElse("")}: $dtime ms, in $c cycles.")
  }
}

object Stopwatch {
  def apply [T] (name : Option[String])(f: => T): T =
  {
    if(name.isDefined)
      println(s"Starting ${name.getOrElse("")}")
    val sw = new Stopwatch(name)
    val result = sw(f)
    sw.print()
    result
  }
}
