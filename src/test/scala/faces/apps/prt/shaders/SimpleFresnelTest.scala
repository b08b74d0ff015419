/*
 * Checks the rim weight of SimpleFresnel on one triangle with a constant colour, normal and view
 * direction. A view straight along the normal gives transparent black, and a view at right angles
 * gives the full colour.
 */
package faces.apps.prt.shaders

import org.junit.Assert._
import org.junit.Test
import scalismo.common.PointId
import scalismo.faces.color.RGBA
import scalismo.geometry.{Point3D, Vector, Vector3D}
import scalismo.mesh.{BarycentricCoordinates, ConstantProperty, TriangleCell, TriangleId, TriangleList}

class SimpleFresnelTest {
  @Test def rimWeightIsZeroFacingTheEyeAndOneAtTheSilhouette(): Unit = {
    val t = TriangleList(IndexedSeq(TriangleCell(PointId(0), PointId(1), PointId(2))))
    def shade(view: Vector3D) = SimpleFresnel(ConstantProperty(t, RGBA(0.8, 0.6, 0.4, 1.0)), ConstantProperty[Vector[scalismo.geometry._3D]](t, Vector3D(0, 0, 2)),
      ConstantProperty[Vector[scalismo.geometry._3D]](t, view))(TriangleId(0), BarycentricCoordinates.center, Point3D(0, 0, 0))
    assertEquals(RGBA(0, 0, 0, 0), shade(Vector3D(0, 0, -5)))
    assertEquals(RGBA(0.8, 0.6, 0.4, 1.0), shade(Vector3D(3, 0, 0)))
    // The normal is (0, 0, 2) and the view is (0, √3, −1), which has length 2. Once both are
    // normalised, their cosine is −0.5, and the expected alpha of 0.5 lies halfway between the two
    // extremes.
    assertEquals(0.5, shade(Vector3D(0, math.sqrt(3), -1)).a, 1e-12)
  }
}
