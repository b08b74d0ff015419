package faces.render.prt.render.utils

import breeze.linalg.DenseVector
import faces.render.prt.functions.SphericalFunction
import faces.render.prt.GreyOrRGB
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.render.RenderBuffer
import scalismo.geometry.{Vector, Vector2D, Vector3D}

/**
 * A cube map renderer
 * that maps points on the surface of a unit sphere (cf. [[SphericalFunction]]) onto the unit square.
 *
 * @param renderBuffer Destination to render into.
 * @param position Location of the anchor in pixel space, cf. `anchor`.
 * @param size Cross size in pixels.
 * @param anchor Relative anchor of the cross in [0, 1], (0, 0) being upper left (default), (1, 1) lower right.
 *
 *
 * {{{
 * e.g.
 * implicit val renderBuffer = ImageBuffer[PixelType](1024, 512)
 * renderBuffer.clearWithColor(PixelType(0.0f, 0.0f, 0.0f, 1.0f))
 * CubeProjectionRenderer.inLowerRight(renderBuffer, size = Vector2D.ones * 100)
 *   .render(sphericalHarmonics)
 * }}}
 */
case class CubeProjectionRenderer(
                                   renderBuffer: RenderBuffer[RGBA],
                                   position: Vector2D,
                                   size: Vector2D = Vector2D.ones * 65f,
                                   anchor: Vector2D = Vector2D.zero
                                 ) {

  /**
   * Renders given spherical harmonics into the render buffer.
   * @see render(SphericalFunction)
   */
  def render(sphericalHarmonics: GreyOrRGB[DenseVector[Double]]): Unit = {
    // The SH are converted to a spherical function and then drawn by the same path as any other
    // shader.
    render(coloredSHToSphericalFunction(sphericalHarmonics))
  }

  /**
   * Renders a given [[SphericalFunction]] into the render buffer with the settings specified when instantiating
   * this `CubeProjectionRenderer`.
   */
  def render(sphericalFunction: SphericalFunction[RGB]): Unit = {
    // the cross spans 3 x 4 faces
    val upperLeft = position - (size :* anchor :* Vector2D(3, 4))
    // size is the size of one face, not of the whole cross, which is 3 faces wide and 4 tall.
    // Fractional pixel positions and sizes are truncated by toInt.
    CubeProjectionRenderer.render(
      upperLeft.x.toInt, upperLeft.y.toInt,
      size.x.toInt, size.y.toInt,
      renderBuffer, sphericalFunction.map(_.toRGBA))
  }

}

object CubeProjectionRenderer {

  /**
   * Instantiates a `CubeProjectionRenderer` that renders into the lower right corner of the given `renderBuffer`.
   *
   * @param renderBuffer Destination to render into.
   * @param size Cross size in pixels.
   * @param margin Space to border in pixels.
   */
  def inLowerRight(
                    renderBuffer: RenderBuffer[RGBA],
                    size: Vector2D = Vector2D.ones * 65f,
                    margin: Vector2D = Vector2D.ones * 10f
                  ): CubeProjectionRenderer = {

    // Anchor (1, 1) puts the cross's lower right corner at position. For example, a 1024 x 512
    // buffer with margin 10 and size 65 gives position (1014, 502) and upper left (819, 242).
    CubeProjectionRenderer(
      renderBuffer,
      position = Vector2D(renderBuffer.width, renderBuffer.height) - margin,
      size = size,
      anchor = Vector2D.ones
    )
  }

  /**
   * Renders a cube-map projection of a given shader.
   *
   * Maps the square onto a texture which is interpreted as a cube map.
   * Directions in R^3 for sampling the cube map are generated for each pixel.
   * A shader maps those directions onto colors which are then plastered in the given buffer.
   *
   * @param x Destination upper left x-position.
   * @param y Destination upper left y-position.
   * @param w Cross width in pixels.
   * @param h Cross height in pixels.
   * @param buffer Destination render buffer.
   * @param shader Spherical shader to map spherical coordinates onto a color.
   */
  def render[A](x: Int, y: Int, w: Int, h: Int, buffer: RenderBuffer[A], shader: SphericalFunction[A]): Unit = {
    val z = Double.NegativeInfinity
    // (a, b) in [0, 1] map to [-1, 1] along the face's two axes and are shifted by the face
    // normal, then normalized onto the sphere. On the +z face, (0.5, 0.5) gives (0, 0, 1), and (0,
    // 0) gives (-1, 1, 1) normalized.
    def g(xAxis: Vector3D, yAxis: Vector3D, offset: Vector3D)(a: Double, b: Double): A = shader((xAxis * (a * 2 - 1) + yAxis * (b * 2 - 1) + offset).normalize)
    // The cross has +y, +z, -y, -z down the middle column, with -x and +x left and right of +z.
    // Axes are chosen so every edge shared inside the cross samples identical directions on both
    // sides.
    drawRectangle(x + w * 0, y + h, w, h, z, buffer, g(Vector3D.unitZ, -Vector3D.unitY, -Vector3D.unitX)) // -x
    drawRectangle(x + w * 2, y + h, w, h, z, buffer, g(-Vector3D.unitZ, -Vector3D.unitY, Vector3D.unitX)) // +x
    drawRectangle(x + w * 1, y + h * 0, w, h, z, buffer, g(Vector3D.unitX, Vector3D.unitZ, Vector3D.unitY)) // +y
    drawRectangle(x + w * 1, y + h * 1, w, h, z, buffer, g(Vector3D.unitX, -Vector3D.unitY, Vector3D.unitZ)) // +z
    drawRectangle(x + w * 1, y + h * 2, w, h, z, buffer, g(Vector3D.unitX, -Vector3D.unitZ, -Vector3D.unitY)) // -y
    drawRectangle(x + w * 1, y + h * 3, w, h, z, buffer, g(Vector3D.unitX, Vector3D.unitY, -Vector3D.unitZ)) // -z
  }

}
