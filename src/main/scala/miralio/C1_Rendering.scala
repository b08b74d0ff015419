/*
 * Loads an environment map and a mesh, sets up a profiled Lambert technique with a coloured BRDF,
 * two light bounces and pixel shading, and simulates the light transfer once. It then opens an
 * interactive panel. On each redraw, the panel rotates the light's spherical-harmonic coefficients
 * by the secondary mouse drag and reuses the precomputed transfer. The parameters must exist
 * before simulateTransfer, and the renderer needs both.
 */
package miralio

import breeze.linalg.DenseVector
import ch.dorralia.cs.gravis.tutorial.string2File
import ch.dorralia.cs.gravis.tutorial.figure.{InteractiveFigure, InteractiveRenderPanel}
import faces.render.prt.numerics.SH
import faces.render.prt.parametricrendering.decorators.ProfiledTechnique
import faces.render.prt.parametricrendering.techniques.LambertTechnique
import faces.render.prt.{RGBTuple, tupleToGreyOrRGB, rgbSHVectorToScalismoLight}
import faces.render.prt.parametricrendering.PrtRenderParameter
import tutorial.prt.MSHMeshExtension
import scalismo.faces.image.PixelImage
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.color.RGBA

object C1_Rendering extends App {

  val light = tutorial.prt.readEnvironmentMap("data/env01.jpg")
  val mesh = tutorial.prt.readMesh("data/test-scene.ply")
  val color = mesh.getVertexColorOrElseWhite

  // define technique
  val technique = LambertTechnique.withDecorator(new ProfiledTechnique(_))

  // create and customize parameters
  val parameters = technique.getDefaultParameters(mesh.triangleMesh)
    .withColoredBrdf(color, 3.0)
    .withLightBounces(2)
    .withPixelShading

  // simulate transfer
  val transfer = technique.simulateTransfer(parameters)

  // create renderer object
  val renderer = technique.getRenderer(parameters, transfer).withClearColor(RGBA.WhiteTransparent)

  // MAIN: show interactive rendering
  val renderPanel = new InteractiveRenderPanel {
    override def render(param: RenderParameter): PixelImage[RGBA] =
      // Only the light changes between frames: the rotated map replaces the environment map in the
      // parameters the panel passes in.
      renderer.renderImage(param.withEnvironmentMap(rotatedLight(light).rgb), PrtRenderParameter.default.withoutLightIntensityFix)
    // rotates the environment light by the secondary mouse drag
    def rotatedLight(light: RGBTuple[DenseVector[Double]]): RGBTuple[DenseVector[Double]] = {
      // The rotation is rebuilt from the current drag on every render, so no extra state is kept.
      val rot = SH.SHRotation(input.mouseDraggedRotationSecondary)
      // The same rotation matrix is applied to each colour channel's coefficient vector.
      light mapRGB (rot * _)
    }
  }
  val fig = new InteractiveFigure("Demo", interactiveRenderPanel = renderPanel)

}
