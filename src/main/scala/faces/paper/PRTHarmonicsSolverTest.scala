/*
 * Renders the model's mean face with the PRT renderer under a known directional light, then fits
 * spherical-harmonics coefficients to that image using a plain model renderer. It prints the true
 * and fitted coefficients, renders the mean shape without PRT under each light, and writes both
 * renderings and the PRT target as PNG files for comparison.
 */
package faces.paper

import java.io.File

import faces.paper.model.DefaultRenderingModel
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.deluminate.SphericalHarmonicsOptimizer
import scalismo.faces.image.PixelImage
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.mesh.MeshSurfaceSampling
import scalismo.faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.render.{PixelShader, TriangleRenderer, ZBuffer}
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.geometry._
import scalismo.utils.Random

object PRTHarmonicsSolverTest {

  def main(args: Array[String]) {
    scalismo.initialize()

    val modelFn      = new File("/export/faces/model/model2015.1/model/model2015-1_l7_face12_rms.h5")
    val model = MoMoIO.read(modelFn).get

    // Ambient 0 and diffuse 1 give a purely directional light, with direction (0, 2, 1) scaled to
    // unit length.
    val illum = SphericalHarmonicsLight.fromAmbientDiffuse(RGB(0.0), RGB(1.0), Vector(0.0, 2.0, 1.0).normalize)
    val param = RenderParameter.defaultSquare.withEnvironmentMap(illum)

    val renderingMeanWithPRT = DefaultRenderingModel.getMeshRenderer(RGBA.BlackTransparent)(param, model.mean.shape, model.mean.color)

    implicit val rnd = Random(0)

    //optimzie on other renderer
    val opt = new SphericalHarmonicsOptimizer(MoMoRenderer(model), renderingMeanWithPRT, rnd)
    // Fits coefficients so the model renderer matches the PRT rendering at 10000 points sampled
    // uniformly on the surface, using the fixed-seed generator so runs repeat; only the
    // coefficients are kept.
    val estimatedIllumination = opt.optimize(param, MeshSurfaceSampling.sampleUniformlyOnSurface(10000)).coefficients

    println(illum.coefficients)
    println(estimatedIllumination)

    // renders the mean shape of the model with the given shader
    def render(prtShader: PixelShader[RGBA]): PixelImage[RGBA] = {
      // A new z-buffer per call keeps the two renderings from sharing depth or colour.
      val buffer = ZBuffer(param.imageSize.width, param.imageSize.height, RGBA.BlackTransparent)
      TriangleRenderer.renderMesh(model.mean.shape, param.pointShader, prtShader, buffer).toImage
    }

    val renderingOfEstimation = render(param.withEnvironmentMap(SphericalHarmonicsLight(estimatedIllumination)).pixelShader(model.mean))
    val renderOriginalNoPrt = render(param.withEnvironmentMap(illum).pixelShader(model.mean))

    PixelImageIO.write(renderingOfEstimation, new File("/tmp/renderingOriginalEstimatedOnPRTRendering.png")).get
    PixelImageIO.write(renderOriginalNoPrt, new File("/tmp/renderingOriginalNoPRT.png")).get
    PixelImageIO.write(renderingMeanWithPRT, new File("/tmp/renderingOriginalPRT.png")).get
  }
}
