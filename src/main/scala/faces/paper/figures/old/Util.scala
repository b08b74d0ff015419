/*
 * Runs op on a PrintWriter for f, closing it even if op throws.
 */
package faces.paper.figures.old

object Util {
  def printToFile(f: java.io.File)(op: java.io.PrintWriter => Unit) {
  val p = new java.io.PrintWriter(f)
  try { op(p) } finally { p.close() }
}
}
