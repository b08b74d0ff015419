/*
 * Wraps LambertTechnique in a decorator that counts transfer simulations, and then adds
 * PersistentCaching on a temporary folder. The first call must simulate and write occlusion,
 * transfer and text files. The second call must load the same transfer without simulating.
 * recalculateTransfer must force a second simulation.
 */
package faces.render.prt.parametricrendering.decorators

import java.nio.file.Files

import faces.render.prt.{GreyOrRGB, TestMeshes}
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.parametricrendering.techniques.parameters.LambertParameters
import faces.render.prt.transfersimulation.{OcclusionInformation, Transfer}
import org.junit.Assert._
import org.junit.Test

class PersistentCachingTest {
  @Test def writesItsFilesThenReadsThem(): Unit = {
    var simulations = 0
    // The decorator forwards to LambertTechnique and counts each simulation, so the count shows
    // whether the cache bypassed the simulation.
    val counting = new TechniqueDecorator[LambertParameters, Unit] {
      val technique = LambertTechnique
      override def simulateTransfer(p: LambertParameters, o: OcclusionInformation, d: Unit): GreyOrRGB[Transfer] = {
        simulations += 1
        super.simulateTransfer(p, o, d)
      }
    }
    val dir = Files.createTempDirectory("prtcache")
    val cached = PersistentCaching(counting).withCachingPath(dir.toString)
    val params = LambertTechnique.getDefaultParameters(TestMeshes.ground(occluder = true)).withShBands(3).withOcclusionRaycastSamples(100)

    val generated = cached.simulateTransfer(params).firstChannel.surfacePointProperty.pointData
    val files = dir.toFile.list().toSeq
    // The file names are compared by extension only, and must be exactly one .occlusion, one
    // .transfer and one .txt file.
    assertEquals(Seq("occlusion", "transfer", "txt"), files.map(_.split('.').last).sorted)

    val loaded = cached.simulateTransfer(params).firstChannel.surfacePointProperty.pointData
    // The count must still be 1, which shows the second result came from the files.
    assertEquals(1, simulations)
    for ((a, b) <- generated.zip(loaded)) assertArrayEquals(a.data, b.data, 1e-6)

    // recalculateTransfer ignores the cached files, so the count must rise to 2.
    cached.recalculateTransfer.simulateTransfer(params)
    assertEquals(2, simulations)
  }
}
