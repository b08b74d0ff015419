/*
 * Exercises occlusion raycasting and the Lambert transfer simulation on a small ground mesh, which
 * has an occluder above its centre in two of the tests. One test checks which sampled directions
 * hit geometry. One compares the shading of an unoccluded vertex with a closed-form integral of a
 * linear light. One checks that the per-bounce transfers add up to the total.
 */
package faces.render.prt.transfersimulation

import faces.render.prt.{TestMeshes, monoToGreyOrRGB}
import faces.render.prt.numerics.SH.{SHProjectionSamples, project}
import faces.render.prt.parametricrendering.techniques.parameters.SymmetricBrdfParameters.lambertKernel
import faces.render.prt.render.shaders.LambertShader
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.{Point, Vector3D}
import scalismo.mesh.{BarycentricCoordinates, ConstantProperty, TriangleId}

class TransferSimulationTest {
  private val mesh = TestMeshes.ground(occluder = true)
  private val occlusion = OcclusionInformation.forMesh(mesh, 400)
  private val directions = occlusion.raycastDirections.directions
  /**
   * Index of the sampled ray direction with the largest dot product with d, used to pick the
   * sample nearest a wanted direction.
   */
  private def nearest(d: Vector3D): Int = directions.indices.maxBy(j => directions(j).dot(d))

  @Test def occlusionIsFoundAndMissed(): Unit = {
    val up = nearest(Vector3D.unitZ)
    val Some((triangle, t)) = occlusion.atPoint(12)(up) // centre, under the occluder
    assertEquals(TriangleId(32), triangle)
    // The test expects t·z = 1, so the hit lies one unit above vertex 12 along the chosen
    // direction.
    assertEquals(1 / directions(up).z, t, 1e-9)
    assertEquals(None, occlusion.atPoint(24)(up)) // corner: free above
    assertEquals(None, occlusion.atPoint(12)(nearest(Vector3D(0, 0, -1)))) // nothing below the ground
  }

  @Test def unoccludedVertexShadesLikeTheClampedCosine(): Unit = {
    val flat = TestMeshes.ground(occluder = false)
    val brdf = ConstantProperty(flat.triangulation, lambertKernel)
    // One bounce must give a TransferSingleBounce; the same 5 is passed to SHProjectionSamples
    // when the light is projected below.
    val transfer = LambertSimulator(flat, OcclusionInformation.forMesh(flat, 400), 1, 5, brdf).simulate()
    assertTrue(transfer.isInstanceOf[TransferSingleBounce])
    // light L(ω) = 1 + ω·d; ∫ L·max(cos, 0)/π over the sphere = 1 + 2/3·(n·d) for the normal n = +z
    val d = Vector3D(0.6, 0, 0.8)
    val light = project((w: Vector3D) => 1 + w.dot(d), SHProjectionSamples(2500, 5))
    val shaded = LambertShader(transfer, light, brdf, flat.vertexNormals)(TriangleId(0), BarycentricCoordinates.v0, Point(0, 0, 0))
    // With n·d = 0.8 the expected value is 1 + 2/3·0.8 ≈ 1.533; the 1e-2 tolerance leaves room for
    // the sampled SH projection and the 400 occlusion rays.
    assertEquals(1 + 2.0 / 3 * 0.8, shaded.r, 1e-2)
  }

  @Test def secondBounceAddsLightReflectedByTheOccluder(): Unit = {
    val brdf = ConstantProperty(mesh.triangulation, lambertKernel)
    // With 2 bounces simulateAll yields three transfers, read here as the total, the first bounce
    // and the second bounce, each as per-vertex matrices.
    val Seq(sum, first, second) = LambertSimulator(mesh, occlusion, 2, 3, brdf).simulateAll().map(_.surfacePointProperty.pointData)
    for (p <- Seq(12, 24)) assertArrayEquals((first(p) + second(p)).data, sum(p).data, 1e-12)
    // Vertex 12 sits under the occluder, which reflects light onto it, so its second-bounce (0,0)
    // coefficient must be positive.
    assertTrue(second(12)(0, 0) > 0)
    assertTrue(first(12)(0, 0) < first(24)(0, 0)) // the occluder shades the centre
  }
}
