// Stand-in for scalismo (package object scalismo): library initialisation, a no-op here.
package object scalismo {
  def initialize(flag: Boolean = false): Unit = ()
}
