/*
 * Writes a simulated single-bounce transfer and the occlusion information it came from, then reads
 * both back. The concrete transfer type, the triangulation and the transfer matrices must survive.
 * The occlusion data must survive entry by entry, matching both the ray directions and the tuple
 * contents.
 */
package faces.render.prt.io

import java.io.File
import java.nio.file.Files

import faces.render.prt.TestMeshes
import faces.render.prt.transfersimulation.{OcclusionInformation, Transfer, TransferSimulatorSingleBounce, TransferSingleBounce}
import org.junit.Assert._
import org.junit.Test

class PrtIOTest {
  @Test def transferAndOcclusionRoundTrip(): Unit = {
    val mesh = TestMeshes.ground(occluder = true)
    val occlusion = OcclusionInformation.forMesh(mesh, 100)
    val transfer = TransferSimulatorSingleBounce(mesh, occlusion, 3).simulate()
    val dir = Files.createTempDirectory("prtio").toFile

    write[Transfer](new File(dir, "transfer"), transfer)
    val transferBack = read[Transfer](new File(dir, "transfer"))
    // Reading through the general Transfer type must still give back the single-bounce subtype.
    assertTrue(transferBack.isInstanceOf[TransferSingleBounce])
    assertEquals(mesh.triangulation, transferBack.surfacePointProperty.triangulation)
    for ((a, b) <- transfer.surfacePointProperty.pointData.zip(transferBack.surfacePointProperty.pointData))
      assertArrayEquals(a.data, b.data, 1e-6)

    write(new File(dir, "occlusion"), occlusion)
    val occlusionBack = read[OcclusionInformation](new File(dir, "occlusion"))
    assertEquals(occlusion.raycastDirections, occlusionBack.raycastDirections)
    for ((a, b) <- occlusion.data.flatten.zip(occlusionBack.data.flatten)) {
      assertEquals(a.map(_._1), b.map(_._1))
      // Each occlusion entry is an Option of a pair. The first parts must match exactly, while the
      // second parts are compared as numbers, with an absent entry folding to 0.0.
      assertEquals(a.fold(0.0)(_._2), b.fold(0.0)(_._2), 1e-6)
    }
    // zip stops at the shorter list, so the sizes are compared separately.
    assertEquals(occlusion.data.flatten.size, occlusionBack.data.flatten.size)
  }
}
