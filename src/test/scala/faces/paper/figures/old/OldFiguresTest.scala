/*
 * Tests several figure utilities on the tiny model. EvaluationReconstruction3D should report shape
 * and light errors but no texture error. LinearityAssumption should ring a chosen vertex. A bigger
 * nose coefficient should show through the PRT transfer even when it lights the mean face. The
 * physically based and local renderings of the mean should differ.
 */
package faces.paper.figures.old


import faces.paper.{TinyFaceModel, VisUtils}
import faces.paper.model.DefaultRenderingModel
import faces.render.prt.parametricrendering.PrtRenderParameter
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import scalismo.common.PointId
import scalismo.faces.mesh.ColorNormalMesh3D
import scalismo.faces.parameters.{ParametricRenderer, RenderParameter, SphericalHarmonicsLight}

class OldFiguresTest {
  private val model = TinyFaceModel.momo
  private val param = RenderParameter.defaultSquare.withEnvironmentMap(SphericalHarmonicsLight.ambientWhite)

  // EvaluationReconstruction3D: shape, light and texture errors of a fit against the ground truth
  @Test def fitIsComparedWithTheGroundTruth(): Unit = {
    // The ground truth uses shape (1, −0.5) and colour 0.5 under ambient white light.
    val gt = param.withMoMo(param.momo.copy(shape = IndexedSeq(1.0, -0.5), color = IndexedSeq(0.5)))
    // The fit differs from the ground truth in two ways only: the first shape coefficient is
    // halved and the light is frontal. The texture is therefore identical.
    val fit = gt.withMoMo(gt.momo.copy(shape = IndexedSeq(0.5, -0.5))).withEnvironmentMap(SphericalHarmonicsLight.frontal)
    val (d, onSurface, dShl, dTex) = EvaluationReconstruction3D.evaluateFitToGT(fit, gt, model, model.mean.shape)
    assertTrue(d > 0.3 && dShl > 0.1)
    assertEquals(0.0, dTex, 1e-9)
    assertEquals(0.0, EvaluationReconstruction3D.evaluateFitToGT(gt, gt, model, model.mean.shape)._1, 1e-9)
    // The image at (256, 256) must show a displacement longer than 0.5, while the pixel at (5, 5)
    // must be empty.
    assertTrue(onSurface(256, 256).exists(_.norm > 0.5) && onSurface(5, 5).isEmpty) // the nose tip moved
  }

  // LinearityAssumption: the selected vertices are marked by a dark ring on the PRT shading
  @Test def selectedVerticesAreRinged(): Unit = {
    // The coefficients are resized to 7, 7 and 5 entries, then expression component 0 is set to
    // −1.5.
    val coeffs = VaryPC.changePCExpression(0, -1.5, param.momo.withNumberOfCoefficients(7, 7, 5).coefficients)
    val mesh = model.instance(coeffs)
    val shader = DefaultRenderingModel.withExactTransfer(model, cached = false).renderModel.getRenderer(coeffs, mesh)
      .createPixelShader(param, PrtRenderParameter.default.withLightIntensityFix)
    val id = PointId(TinyFaceModel.vertex(-50, 0))
    val ringed = LinearityAssumption.visualizePointIds(IndexedSeq(id), mesh, (v, c) => VisUtils.shadeCircle(v, c), shader)
    val plain = LinearityAssumption.visualizePointIds(IndexedSeq(id), mesh, (_, c) => c, shader)
    // The pixel position of the vertex comes from projecting it with the same camera that param
    // uses.
    val p = RenderParameter.defaultSquare.renderTransform(mesh.shape.position.atPoint(id))
    val (x, y) = (p.x.toInt, p.y.toInt)
    // The vertex's own pixel must be the same in both images, while the pixel 7 to the right must
    // be at least 20 % darker in red. The ring therefore surrounds the point and does not cover
    // it.
    assertEquals(plain(x, y), ringed(x, y))
    assertTrue(plain(x + 7, y).r > 0.05 && ringed(x + 7, y).r < 0.8 * plain(x + 7, y).r)
  }

  // PCAAxisVariation: the mean face lit with the transfer of a larger nose shows more of the nose's occlusion
  @Test def shapeChangeShowsThroughTheTransfer(): Unit = {
    val mean = model.mean
    val meanRendering = ParametricRenderer.renderParameterMesh(param, ColorNormalMesh3D(mean.shape, mean.color, mean.shape.vertexNormals))
    def distance(shape0: Double) = {
      val varied = VaryPC.changePCShape(0, shape0, param.momo.withNumberOfCoefficients(2, 2, 1).coefficients)
      val transfer = VaryPC.rendererForCoeffs(model, varied, 3, 2500, 0).transfer
      // Shape and colour stay at the mean, and only the transfer comes from the varied
      // coefficients. Any difference from meanRendering is therefore due to the transfer alone.
      val rendering = DefaultRenderingModel.getRendererWithGivenTransfer(mean.shape, mean.color, transfer).renderImage(param)
      ImageComparison.evaluatePairPerVisiblePixel(meanRendering, rendering)
    }
    // A nose coefficient of 4 must raise the per-pixel distance to the plain rendering by more
    // than 30 % over the coefficient of 0.
    assertTrue(distance(4.0) > 1.3 * distance(0.0))
  }

  // PlotIlluminationDirectionInfluence: physically based and local renderings of the mean differ by the occlusion
  @Test def physicallyBasedAndLocalRenderingsDiffer(): Unit = {
    val mean = model.mean
    // The pair renderer gives each pixel a pair. The first entry is the PRT rendering of the mean
    // and the second is the fixed-mesh rendering, and the two are split by the map calls below.
    val pair = SimplePairRenderer(DefaultRenderingModel.getRenderer(mean.shape, mean.color, cached = false), FixedMeshRenderer(mean)).renderImage(param)
    val d = ImageComparison.evaluatePairPerVisiblePixel(pair.map(_._1), pair.map(_._2))
    assertTrue(d > 0.005)
  }
}
