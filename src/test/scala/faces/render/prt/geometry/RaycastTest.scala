/*
 * Checks ray–triangle and octree ray casting on the ground grid with its hovering occluder. A
 * single triangle is hit from behind and missed both beside it and behind the ray origin. The
 * octree must return the nearest of several hits or none.
 */
package faces.render.prt.geometry

import faces.render.prt.TestMeshes
import faces.render.prt.geometry.octree.RaycastOctree
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.{Point, Vector}

class RaycastTest {
  private val mesh = TestMeshes.ground(occluder = true)
  private val down = Vector(0, 0, -1)

  private def assertHit(t: Double, triangle: Int, hit: Option[RaycastResult]): Unit = {
    assertEquals(triangle, hit.get.triangleId)
    assertEquals(t, hit.get.t, 1e-9)
  }

  @Test def rayHitsAndMissesATriangle(): Unit = {
    val occluder = Triangle(mesh, 32)
    // The ray starts at z = −0.5 and points up, so it meets the occluder plane z = 1 at t = 1.5.
    // Hits from the back face count.
    assertHit(1.5, 32, occluder.raycast(Ray(Point(0.1, 0, -0.5), Vector(0, 0, 1)))) // from behind
    assertEquals(None, occluder.raycast(Ray(Point(1.5, 0, 2), down))) // beside
    // The ray origin is at z = 0.5, under the occluder, and the ray heads down, so the triangle
    // lies behind it.
    assertEquals(None, occluder.raycast(Ray(Point(0.1, 0, 0.5), down))) // behind the origin
  }

  @Test def octreeReturnsTheNearestHit(): Unit = {
    val octree = RaycastOctree(mesh, 6)
    // A downward ray from z = 2 meets the occluder at t = 1 before the ground at t = 2, and only
    // the occluder is returned.
    assertHit(1, 32, octree.fastRaycast(Ray(Point(0.1, 0, 2), down)))
    // The point (1.5, 0.25) lies outside the occluder and inside ground triangle 22, whose corners
    // are (1, 0), (2, 0) and (2, 1), at z = 0, which is t = 2.
    assertHit(2, 22, octree.fastRaycast(Ray(Point(1.5, 0.25, 2), down)))
    assertEquals(None, octree.fastRaycast(Ray(Point(3, 3, 2), down)))
  }
}
