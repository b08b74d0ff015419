// Stand-in for scalismo scalismo.color: aliases of the scalismo-faces colour classes (one class, two names).
package scalismo

package object color {
  type RGB = scalismo.faces.color.RGB
  val RGB = scalismo.faces.color.RGB
  type RGBA = scalismo.faces.color.RGBA
  val RGBA = scalismo.faces.color.RGBA
  type ColorSpaceOperations[A] = scalismo.faces.color.ColorSpaceOperations[A]
  val ColorSpaceOperations = scalismo.faces.color.ColorSpaceOperations
}
