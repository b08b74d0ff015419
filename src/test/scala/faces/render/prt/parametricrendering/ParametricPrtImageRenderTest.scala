package faces.render.prt.parametricrendering

import faces.render.prt.TestMeshes
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import org.junit.Assert._
import org.junit.Test
import scalismo.faces.color.RGBA
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.parameters.{Pose, RenderParameter, SphericalHarmonicsLight}
import scalismo.geometry.{Point, Vector}
import scalismo.mesh.{BarycentricCoordinates, SurfacePointProperty, TriangleId}

class ParametricPrtImageRenderTest {
  @Test def lambertTechniqueRendersTheLitMeshOverTheClearColour(): Unit = {
    val mesh = TestMeshes.ground(occluder = false) // unoccluded, ±100 mm after scaling, facing the camera
    val clear = RGBA(0.2, 0.3, 0.4, 0.0)
    val renderer = LambertTechnique.getRenderer(LambertTechnique.getDefaultParameters(mesh).withShBands(3).withOcclusionRaycastSamples(400))
      .withClearColor(clear)
    // eye-space light: uniform part plus light from above (+y), seen by the yawed and pitched ground
    val s = math.sqrt(4 * math.Pi)
    val light = SphericalHarmonicsLight(IndexedSeq(Vector(s, s, s), Vector(2.0, 1.0, 0.0), Vector(0, 0, 0), Vector(0, 0, 0)))
    val p = RenderParameter.defaultSquare.forImageSize(40, 40).withEnvironmentMap(light)
      .withPose(Pose(50, Vector(0, 0, -1000), 0.0, 0.4, -0.3))

    val image = renderer.renderImage(p, PrtRenderParameter.default.withLightIntensityFix)
    assertEquals(clear, image(0, 0))
    // with the intensity fix, PRT matches the standard SH shading of the white mesh
    val white = SurfacePointProperty(mesh.triangulation, mesh.points.map(_ => RGBA.White))
    val standard = p.pixelShader(VertexColorMesh3D(mesh, white))(TriangleId(0), BarycentricCoordinates.center, Point(0, 0, 0))
    val lit = image(20, 20)
    assertEquals(standard.r, lit.r, 1e-2)
    assertEquals(standard.g, lit.g, 1e-2)
    assertEquals(1.0, lit.a, 0)
    assertTrue(math.abs(lit.r - lit.g) > 0.05) // the directional part shows
  }
}
