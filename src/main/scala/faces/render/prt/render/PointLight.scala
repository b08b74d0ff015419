/*
 * Describes a point light by its 3D position and RGB intensity; a scalar overload builds a grey
 * light by scaling white.
 */
package faces.render.prt.render

import scalismo.faces.color.RGB
import scalismo.geometry._

case class PointLight(position: Point[_3D], intensity: RGB)

object PointLight {
  /**
   * The overload takes a single brightness and applies it equally to all three colour channels.
   */
  def apply(position: Point[_3D], intensity: Double): PointLight = {
    new PointLight(position, RGB.White * intensity)
  }
}
