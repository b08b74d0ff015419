package faces.render.prt.environment

import faces.render.prt.functions.SphericalFunction
import scalismo.faces.image.PixelImage
import scalismo.geometry.Vector3D

/**
  * environment map with a cylindrical parameterization scheme
  *
  * To be able to use the environment map for lighting, we have to map each direction (3D vector) to the respective
  * pixel in the texture
  */
case class CylindricalEnvironmentMap[A](texture: PixelImage[A]) extends SphericalFunction[A] {

  /**
   * Column is w * (0.5 + azimuth / 2π); an azimuth of exactly π gives w, which % w wraps to column
   * 0.
   */
  private[this] val w = texture.width
  /**
   * Row is h * (0.5 - 0.5 * y) for the direction's unit y, so y = 1 maps to the top row and y = -1
   * to the bottom row.
   */
  private[this] val h = texture.height

  // azimuth around the y axis selects the column, the y coordinate selects the row
  override def apply(v: Vector3D): A = texture((w * (0.5 + math.atan2(v.z, v.x) / math.Pi / 2)).toInt % w, math.min((h * (0.5 - 0.5 * v.y / v.norm)).toInt, h - 1))

}
