/*
 * Checks that the self-occlusion-aware spherical-harmonics optimizer recovers the nose-shadow
 * light it rendered, from a frontal start on a yawed face. The result must be within 10 % relative
 * coefficient error and must reproduce the image to 1 % error. The plain optimizer, run on the
 * same samples, must do at least three times worse.
 */
package faces.paper.fit.deluminate


import faces.apps.prt.transferrenderer.EnvironmentMaps
import faces.paper.TinyFaceModel
import faces.paper.model.DefaultRenderingModel
import faces.paper.utils.relativeImageError
import org.junit.Assert.assertTrue
import org.junit.Test
import scalismo.faces.deluminate.SphericalHarmonicsOptimizer
import scalismo.faces.mesh.MeshSurfaceSampling
import scalismo.faces.parameters.{Pose, RenderParameter, SphericalHarmonicsLight}
import scalismo.mesh.TriangleMesh3D
import scalismo.utils.Random

class SelfOcclusionSphericalHarmonicsOptimizerTest {

  @Test def recoversTheLightItRendered(): Unit = {
    implicit val rnd: Random = Random(3)
    val momo = TinyFaceModel.momo
    val renderer = DefaultRenderingModel.withExactTransfer(momo, profiled = false, cached = false)
    val light = EnvironmentMaps.Shadow.noseShadow
    val rps = RenderParameter.defaultSquare.fitToImageSize(200, 200).withPose(Pose.away1m.withYaw(0.4)).withEnvironmentMap(light)
    val target = renderer.renderImage(rps)
    val start = rps.withEnvironmentMap(SphericalHarmonicsLight.frontal)
    // Each optimisation step samples 1000 points uniformly on the current mesh surface.
    val sampler = (mesh: TriangleMesh3D) => MeshSurfaceSampling.sampleUniformlyOnSurface(1000, mesh)

    def error(l: SphericalHarmonicsLight) =
      // The relative error is sqrt(Σ|a−b|² / Σ|b|²) over all coefficients. A light equal to the
      // truth scores 0, and a zero light scores 1.
      math.sqrt(l.coefficients.zip(light.coefficients).map { case (a, b) => (a - b).norm2 }.sum / light.coefficients.map(_.norm2).sum)
    val estimate = new SelfOcclusionSphericalHarmonicsOptimizer(renderer, target).optimize(start, sampler)
    val plain = new SphericalHarmonicsOptimizer(renderer, target).optimize(start, sampler)
    assertTrue(error(estimate) < 0.1)
    // The plain optimizer must err more than three times as much, which shows that modelling
    // self-occlusion is what recovers the shadowed light.
    assertTrue(error(plain) > 3 * error(estimate))
    assertTrue(relativeImageError(renderer.renderImage(rps.withEnvironmentMap(estimate)), target) < 0.01)
  }
}
