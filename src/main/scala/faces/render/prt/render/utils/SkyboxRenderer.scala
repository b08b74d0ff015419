/*
 * Fills the whole buffer at the far depth with colours of an environment, given either as a
 * spherical function or as per-channel SH coefficients converted to one.
 */
package faces.render.prt.render.utils

import breeze.linalg.DenseVector
import faces.render.prt.GreyOrRGB
import faces.render.prt.functions.SphericalFunction
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.render.RenderBuffer
import scalismo.geometry.Point

/** Draws a world-space environment behind everything (z = Double.MaxValue): each pixel shows the direction of its camera ray. */
object SkyboxRenderer {

  def render(buffer: RenderBuffer[RGBA], light: GreyOrRGB[DenseVector[Double]], p: RenderParameter): Unit =
    render(buffer, coloredSHToSphericalFunction(light), p)

  def render(buffer: RenderBuffer[RGBA], environment: SphericalFunction[RGB], p: RenderParameter): Unit = {
    val toNdc = p.imageSize.screenTransform.inverted
    val toEye = p.camera.projection.inverted
    drawRectangle(0, 0, buffer.width, buffer.height, Double.MaxValue, buffer, (u, v) => {
      // `u` and `v` are scaled by the buffer size, and the added 0.5 samples each pixel at its
      // centre.
      val ndc = toNdc(Point(u * buffer.width + 0.5, v * buffer.height + 0.5, 0))
      // The ray runs from the point at NDC depth -1 to the point at depth 1 at the same screen
      // position, which yields a direction for perspective and orthographic projections alike.
      val direction = toEye(Point(ndc.x, ndc.y, 1)) - toEye(Point(ndc.x, ndc.y, -1))
      environment(direction.normalize).toRGBA
    })
  }
}
