/*
 * Proposes a new render state by replacing the environment map with light solved by the
 * occlusion-aware spherical harmonics optimizer on surface points drawn by the sampling function.
 * The proposal is treated as deterministic for the sampler's acceptance test.
 */
package faces.paper.fit.deluminate

import scalismo.faces.parameters._
import scalismo.mesh.{BarycentricCoordinates, TriangleId, TriangleMesh3D}
import scalismo.sampling.{ProposalGenerator, TransitionProbability}
import scalismo.utils.Random

case class ShadowSHLightSolverProposal(sphericalHarmonicsOptimizer: SelfOcclusionSphericalHarmonicsOptimizer,
                                       samplingFunction: (TriangleMesh3D => IndexedSeq[(TriangleId, BarycentricCoordinates)]))
                                      (implicit rnd: Random) extends ProposalGenerator[RenderParameter]
  with TransitionProbability[RenderParameter] {

  override def propose(current: RenderParameter): RenderParameter = {
    // A missing (null) environment map is rejected by throwing instead of returning the unchanged parameter.
    if(current.environmentMap != null) {
      // Solves the light from the whole current state, so pose, shape and colour stay fixed and
      // only the environment map changes.
      val light = sphericalHarmonicsOptimizer.optimize(current, samplingFunction)
      current.withEnvironmentMap(light)
    } else {
      throw new Exception("only for SphericalHarmonicsLight")
    }
  }

  /**
   * Returns log 1 for every pair of states, so this proposal adds nothing to the acceptance ratio.
   */
  override def logTransitionProbability(from: RenderParameter, to: RenderParameter): Double = 0

  override def toString: String = s"ShadowSHLightSolverProposal($sphericalHarmonicsOptimizer)"
}
