package miralio

import java.awt.event.KeyEvent

import ch.dorralia.cs.gravis.tutorial.string2File
import ch.dorralia.cs.gravis.tutorial.figure.InteractiveFigure
import ch.dorralia.cs.gravis.tutorial.figure.InteractiveRenderPanel
import faces.paper.fit.deluminate.SelfOcclusionSphericalHarmonicsOptimizer
import faces.render.prt.numerics.SH.SHRotation
import faces.render.prt.parametricrendering.ParametricPrtMoMoRenderer
import faces.render.prt.parametricrendering.decorators._
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.parametricrendering.techniques.parameters.LambertParameters
import faces.render.prt.render.utils.CubeProjectionRenderer
import faces.render.prt.transfermodelling.parametermodels.LambertParameterModel
import faces.render.prt.transfermodelling.transfermodels.ExactTransferModel
import faces.render.prt.transfermodelling.RenderingModel
import faces.render.prt.tupleToGreyOrRGB
import faces.render.prt.rgbSHVectorToScalismoLight
import scalismo.faces.color.RGBA
import scalismo.faces.deluminate.SphericalHarmonicsOptimizer
import scalismo.faces.image.PixelImage
import scalismo.faces.mesh.MeshSurfaceSampling
import scalismo.faces.parameters.MoMoInstance
import scalismo.faces.parameters.Pose
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.parameters.SphericalHarmonicsLight
import scalismo.mesh.TriangleMesh3D
import scalismo.utils.Random

/**
  * This tutorial shows illumination estimation with different methods, with and without cast shadows
  *
  *  - load a model
  *  - setup an illuminated scene
  *  - generate a test image
  *  - estimate illumination naively without cast shadows
  *  - estimate illumination with cast shadows
  *  - show results
  */
object C4_IlluminationEstimation extends App {
  scalismo.initialize()
  val momo = tutorial.prt.readMoMo("data/supplied/model2017-1_bfm_nomouth_l6.h5")

  /**
   * The fixed seed makes the sampled face and the surface points repeat from run to run.
   */
  implicit val rnd = Random(1024L) // change seed number for other experiments

  //create a PRT rendering technique that also allows Self-Occlusions (cast shadows)
  val technique = LambertTechnique.withDecorator(PersistentCaching(_))
     .withCachingPath("tmp/prt-cache/illumination")
     .withDecorator(new ProfiledTechnique(_))

  /**
   * This uses 900 occlusion rays per point and no light bounces, so only direct light with
   * self-shadowing enters the transfer.
   */
  val parameterModel = new LambertParameterModel(technique)
    .withParameterModifier(_
      .withOcclusionRaycastSamples(900)
      .withLightBounces(0)
      .withShBands(3)
    )

  //define renderer
  val momoRenderer: ParametricPrtMoMoRenderer[LambertParameters, Unit] =
    RenderingModel(technique)
      .withParameterModel(parameterModel)
      .withTransferModelTemplate(new ExactTransferModel(_, _))
      .getParametricMoMoRenderer(momo)
      .withClearColor(RGBA.WhiteTransparent)

  //illumination to be estimated
  val trueIllumination = {
    // Keeping the first 9 coefficients per channel keeps SH bands 0 to 2 (1+3+5=9), matching
    // withShBands(3) on the parameter model.
    val envMap = tutorial.prt.readEnvironmentMap("data/env03.jpg").mapRGB{c => c(0 until 9)}
    val rotation = SHRotation(0, 120.0, 0)
    // The environment map is rotated before it is scaled by 20, so the estimates should reproduce
    // both the rotated layout and the brightened level.
    envMap.mapRGB(rotation.apply).mapRGB(_ * 20.0)
  }

  //generate target image for testing
  val momoInstance = MoMoInstance.sample(momo, null) //random face
  val renderParameter = RenderParameter.defaultSquare
    .withMoMo(momoInstance)
    .withEnvironmentMap(trueIllumination)
    .withPose(Pose.away1m.withYaw(-15 toRadians).withPitch(-25 toRadians))

  /**
   * The target is rendered with the true illumination, so it is the ground truth that both
   * estimates are fitted to.
   */
  val targetImage = momoRenderer.renderImage(renderParameter)

  //estimate illumination with simple optimizer (we use only surface sampling points)
  val surfaceSampling = (mesh : TriangleMesh3D) => MeshSurfaceSampling.sampleUniformlyOnSurface(10000)(mesh, rnd)
  //estimate illumination without shadows
  val shOptimizerWithoutShadows = new SphericalHarmonicsOptimizer(momoRenderer, targetImage)
  //estimate illumination with cast shadows
  val shOptimizerWithShadows = new SelfOcclusionSphericalHarmonicsOptimizer(momoRenderer, targetImage)

  /**
   * Both optimizers use the sampling function that draws from the shared rnd, so swapping these
   * two calls changes which surface points each one sees.
   */
  val estimatedIlluminationWithShadows = shOptimizerWithShadows.optimize(renderParameter, surfaceSampling).coefficients
  val estimatedIlluminationWithoutShadows = shOptimizerWithoutShadows.optimize(renderParameter, surfaceSampling).coefficients

  val panel = new InteractiveRenderPanel {

    override def render(renderParameters: RenderParameter): PixelImage[RGBA] = {
      // Before any toggle is pressed the group gives None, which shows the true illumination.
      val illumination = input.getToggleGroup(KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3) match {
        case Some(KeyEvent.VK_1) | None => faces.render.prt.rgbSHVectorToScalismoLight(trueIllumination)
        case Some(KeyEvent.VK_2) => SphericalHarmonicsLight(estimatedIlluminationWithoutShadows)
        case Some(KeyEvent.VK_3) => SphericalHarmonicsLight(estimatedIlluminationWithShadows)
      }
      val params = renderParameters
        .withEnvironmentMap(illumination)
        .withMoMo(momoInstance)
      // The cube projection is drawn into this buffer, so it must happen before toImage.
      val buffer = momoRenderer.renderImage(params).toBuffer
      // draw the used illumination as a cube projection into the lower right corner
      CubeProjectionRenderer.inLowerRight(tutorial.prt.imageBuffer2RenderBuffer(buffer)).render(tutorial.prt.scalismoLight2rgbSHVector(illumination))
      buffer.toImage
    }
  }
  val figC4 = new InteractiveFigure("Demo", interactiveRenderPanel = panel)
}
