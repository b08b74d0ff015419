package faces.render.prt.parametricrendering

import breeze.linalg.DenseVector
import faces.render.prt.numerics.SH.{SHRotation, project}
import faces.render.prt.transfersimulation.Transfer
import faces.render.prt.utils.Interpolators.DenseVectorInterpolator
import faces.render.prt.{GreyOrRGB, RGBTuple}
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.render.{PixelShader, TriangleRenderer, ZBuffer}
import scalismo.faces.sampling.face.ParametricImageRenderer
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.mesh.{BarycentricCoordinates, SurfacePointProperty, TriangleId}

/** Renders the shader's mesh with `RenderParameter`s: environment light (world space) plus optional point lights. */
case class ParametricPrtImageRender(shader: ParametricPrtShader, clearColor: RGBA = RGBA.BlackTransparent)
  extends ParametricImageRenderer[RGBA] {

  def withClearColor(c: RGBA): ParametricPrtImageRender = copy(clearColor = c)

  def transfer: GreyOrRGB[Transfer] = shader.transfer

  override def renderImage(p: RenderParameter): PixelImage[RGBA] = renderImage(p, PrtRenderParameter.default)

  def renderImage(p: RenderParameter, prt: PrtRenderParameter): PixelImage[RGBA] = TriangleRenderer.renderMesh(
    shader.mesh, p.pointShader, createPixelShader(p, prt), ZBuffer(p.imageSize.width, p.imageSize.height, clearColor)).toImage

  /**
    * The environment map is rotated from world to object space. The light intensity fix needs no factor here: an
    * unoccluded point has T₀₀ = 4π/N·Σ Y₀² = 1 and both PRT kernels are 1 in band 0 (`lambertKernel`; `LambertBrdf`
    * 1/π·cos integrates to 1), as the standard SH shading, so uniform light renders equally bright either way.
    * The render parameter's colour transform applies to the lit colour.
    */
  def createPixelShader(p: RenderParameter, prt: PrtRenderParameter): PixelShader[RGBA] = {
    val lit = lightShader(p, prt)
    new PixelShader[RGBA] {
      override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
        val c = lit(triangleId, worldBCC, screenCoordinates)
        RGBA(p.colorTransform(c.toRGB), c.a)
      }
    }
  }

  private def lightShader(p: RenderParameter, prt: PrtRenderParameter): PixelShader[RGBA] = {
    val bands = shader.lightSHBands
    val env = Option(p.environmentMap).map(_.coefficients).getOrElse(IndexedSeq.empty)
    val toObject = SHRotation(p.pose.transform.inverted)
    def channel(c: Vector[_3D] => Double) = toObject * DenseVector.tabulate(bands * bands)(i => if (i < env.size) c(env(i)) else 0.0)
    val global = shader.forGlobalLight(RGBTuple((channel(_.x), channel(_.y), channel(_.z))), p)
    if (prt.pointLights.isEmpty) global else {
      // delta lights at object-space positions q: per vertex x, Y(q − x)·intensity/(world distance)²
      val lights = prt.pointLights.map(l => (p.pose.transform.inverted(l.position), l.intensity))
      val s2 = p.pose.scaling * p.pose.scaling
      // projected once per vertex and light, then weighted per colour channel
      val perVertex = shader.mesh.position.pointData.map { x =>
        lights.map { case (q, intensity) => (project(q - x, bands), (q - x).norm2 * s2, intensity) }
      }
      def local(c: RGB => Double) = SurfacePointProperty(shader.mesh.triangulation, perVertex.map { vertexLights =>
        vertexLights.map { case (y, distance2, intensity) => y * (c(intensity) / distance2) }.reduce(_ + _)
      })
      val localShader = shader.forLocalLight(RGBTuple((local(_.r), local(_.g), local(_.b))), p)
      new PixelShader[RGBA] {
        override def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
          val (a, b) = (global(triangleId, worldBCC, screenCoordinates), localShader(triangleId, worldBCC, screenCoordinates))
          RGBA(a.r + b.r, a.g + b.g, a.b + b.b, 1.0)
        }
      }
    }
  }
}
