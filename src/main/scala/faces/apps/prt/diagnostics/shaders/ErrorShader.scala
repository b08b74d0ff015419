/*
 * Computes a per-point error between two surface properties using the implicit measure, then
 * shades each pixel by that error, interpolated at the pixel's barycentric position.
 */
package faces.apps.prt.diagnostics.shaders

import faces.render.prt.utils._
import scalismo.faces.color.RGBA
import scalismo.faces.render.PixelShader
import scalismo.geometry._
import scalismo.mesh.{BarycentricCoordinates, MeshSurfaceProperty, SurfacePointProperty, TriangleId}

/**
  * Calculates and visualizes the error between two surface point properties
  */
case class ErrorShader[A](actual: SurfacePointProperty[A], target: SurfacePointProperty[A],
                          scaleColors: Double = -1)
                         (implicit measure: (A, A) => Double) extends PixelShader[RGBA] {
  val errors = actual.combineWith(target)(measure)
  /**
   * These extremes come from the unscaled errors; min and max throw if pointData is empty.
   */
  val minError = errors.pointData.min
  val maxError = errors.pointData.max
  val errorRange = maxError - minError

  //optional scaling
  val scaledErrors: MeshSurfaceProperty[Double] =
    // Scaling happens only for a positive factor, so the default -1 leaves errors as they are; a
    // factor of 10 turns 0.05 into 0.5.
    if (scaleColors > 0) errors.map(_ * scaleColors) else errors

  override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
    // Brightness grows linearly with the error, so an error of 0 gives black.
    RGBA.White * scaledErrors(triangleId, worldBCC)
  }
}
