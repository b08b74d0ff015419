/*
 * Renders three frames with the light rotated by 0, π/2 and π. The accumulator numbers them as
 * eight-digit files in sequence order, and the test checks that the light turning away darkens the
 * face. It then checks that toWideScreen centres each 80 × 120 frame in a 160 × 120 image.
 */
package faces.paper.supplementary

import java.io.File
import java.nio.file.Files

import faces.apps.prt.transferrenderer.EnvironmentMaps
import faces.paper.TinyFaceModel
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.io.PixelImageIO
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.sampling.face.MoMoRenderer

class AnimationTest {
  private val dir = Files.createTempDirectory("animation").toFile

  // Animation: frames rendered in parallel are numbered in sequence order, then set into the wide-screen format
  @Test def framesAreNumberedAndWidened(): Unit = {
    val model = TinyFaceModel.momo
    // The image is 80 pixels wide and 120 pixels high, and pixel (40, 60) is its centre.
    val param = RenderParameter.defaultSquare.forImageSize(80, 120).withEnvironmentMap(EnvironmentMaps.Shadow.noseShadow)
    val acc = new VideoFrameAccumulator(dir, "story", param.imageSize.domain, 0)
    val frames = AnimationAtoms.framesRotLight(param, IndexedSeq(0.0, math.Pi / 2, math.Pi))
    val images = AnimationAtoms.render(acc, frames, MoMoRenderer(model).renderImage)
    val written = (0 to 2).map(i => PixelImageIO.read[RGBA](new File(dir, f"story-$i%08d.png")).get)
    assertTrue(written(0)(40, 60).r > written(2)(40, 60).r + 0.05) // the light turned away from the front
    Animation.toWideScreen(dir, "story", "widestory", RGBA.White)
    val wide = PixelImageIO.read[RGBA](new File(dir, "widestory-00000002.png")).get
    assertEquals((160, 120), (wide.width, wide.height))
    // The horizontal offset is (160 − 80)/2 = 40, so frame pixel (40, 60) lands at (80, 60) in the
    // wide image.
    assertEquals(written(2)(40, 60), wide(80, 60))
  }
}
