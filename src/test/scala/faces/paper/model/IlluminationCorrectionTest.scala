/*
 * Bakes the PRT shading of the model's mean colour, under IlluminationCorrection's own light, into
 * sRGB vertex colours. It then checks that shadowCorrect removes most of that shading, cutting the
 * worst per-vertex colour error against the albedo to below 30 % of its baked value.
 */
package faces.paper.model


import faces.paper.TinyFaceModel
import faces.paper.utils.RGBsRGBConversion
import org.junit.Assert.assertTrue
import org.junit.Test
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.mesh.SurfacePointProperty

class IlluminationCorrectionTest {

  @Test def correctionRemovesTheShadowItRendered(): Unit = {
    val momo = TinyFaceModel.momo
    val albedo = momo.mean // constant colour
    val shape = albedo.shape
    // bake the PRT shading under the correction's own ambient light into the vertex colours (sRGB)
    val linear = albedo.color.mapPoints(c => RGBsRGBConversion.toLinear(c))
    val shader = DefaultRenderingModel.getRenderer(shape, linear, profiled = false, cached = false).createPixelShader(IlluminationCorrection.param, DefaultRenderingModel.defaultPrtParameters)
    val shaded = IlluminationCorrection.renderIntoPointProperty(shape.triangulation, shader).pointData
    // Alpha is forced to 1 so that the colour error below compares the RGB parts only.
    val baked = VertexColorMesh3D(shape, SurfacePointProperty(shape.triangulation, shaded.map(c => RGBsRGBConversion.toSRGB(c.copy(a = 1.0)))))

    val corrected = IlluminationCorrection.shadowCorrect(baked)
    // The worst value is the largest Euclidean RGB distance between any vertex colour and its
    // albedo.
    def worst(mesh: VertexColorMesh3D) = mesh.color.pointData.zip(albedo.color.pointData).map { case (c, a) => (c.toRGB - a.toRGB).norm }.max
    assertTrue(worst(baked) > 0.05)
    assertTrue(worst(corrected) < 0.3 * worst(baked))
  }
}
