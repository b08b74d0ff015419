// Stand-in for scalismo-faces scalismo.faces.deluminate.SphericalHarmonicsOptimizer: estimates the SH environment
// light from a target image by linear least squares over sampled surface points, per colour channel, with the
// shading model of RenderParameter.pixelShader: target = colorTransform(albedo * (sum_i k(l_i) c_i Y_i(n) + directional)).
// Points outside the image or hidden behind other surface parts (z-buffer) are skipped.
package scalismo.faces.deluminate

import breeze.linalg.{DenseMatrix, DenseVector}
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.numerics.SphericalHarmonics
import scalismo.faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.render.TriangleRenderer.TriangleFragment
import scalismo.faces.render.{TriangleRenderer, ZBuffer}
import scalismo.faces.sampling.face.ParametricModel
import scalismo.geometry.Vector
import scalismo.mesh.{BarycentricCoordinates, TriangleId, TriangleMesh3D}
import scalismo.utils.Random

class SphericalHarmonicsOptimizer(val renderer: ParametricModel, val target: PixelImage[RGBA])(implicit val rnd: Random) {
  def this(renderer: ParametricModel, target: PixelImage[RGBA], rnd: Random)(implicit d: DummyImplicit) = this(renderer, target)(rnd)

  def optimize(rps: RenderParameter, sampler: TriangleMesh3D => IndexedSeq[(TriangleId, BarycentricCoordinates)]): SphericalHarmonicsLight = {
    val mesh = renderer.instance(rps)
    solve(rps, mesh, sampler(mesh.shape))
  }

  def optimize(rps: RenderParameter, points: IndexedSeq[(TriangleId, BarycentricCoordinates)]): SphericalHarmonicsLight =
    solve(rps, renderer.instance(rps), points)

  /** As many coefficients as rps.environmentMap has; that light is returned when no sample is visible. */
  private def solve(rps: RenderParameter, mesh: scalismo.faces.mesh.VertexColorMesh3D, points: IndexedSeq[(TriangleId, BarycentricCoordinates)]): SphericalHarmonicsLight = {
    val n = rps.environmentMap.coefficients.length
    val (w, h) = (math.min(rps.imageSize.width, target.width), math.min(rps.imageSize.height, target.height))
    val shape = mesh.shape
    val seen = TriangleRenderer.renderCorrespondence(shape, rps.pointShader,
      ZBuffer[Option[TriangleFragment]](rps.imageSize.width, rps.imageSize.height, None)).toImage
    val extent = { val ps = shape.points; (0 until 3).map(k => ps.map(_.toArray(k)).max - ps.map(_.toArray(k)).min) }
    val tolerance = 0.01 * math.sqrt(extent.map(e => e * e).sum)
    val (toImage, mv, dl) = (rps.renderTransform, rps.modelViewTransform, rps.directionalLight)
    val samples = points.flatMap { case (tid, bcc) =>
      val pos = shape.position(tid, bcc)
      val p = toImage(pos)
      val (x, y) = (math.floor(p.x).toInt, math.floor(p.y).toInt)
      val visible = x >= 0 && y >= 0 && x < w && y < h &&
        seen(x, y).exists(f => (shape.position(f.triangleId, f.worldBCC) - pos).norm < tolerance)
      if (!visible) None else {
        val normal = mv(shape.vertexNormals(tid, bcc)).normalize
        val albedo = mesh.color(tid, bcc).toRGB
        val direct = dl.ambient + dl.diffuse * math.max(0.0, normal dot dl.direction.normalize)
        val radiance = rps.colorTransform.invert(target(x, y).toRGB) - RGB(albedo.r * direct.r, albedo.g * direct.g, albedo.b * direct.b)
        Some((radiance, albedo, DenseVector.tabulate(n)(i => SphericalHarmonicsLight.lambertKernel(i) * SphericalHarmonics.shBasisFunctionDirect(i, normal))))
      }
    }
    if (samples.isEmpty || n == 0) rps.environmentMap
    else {
      def channel(c: RGB => Double): DenseVector[Double] = {
        val a = DenseMatrix.tabulate(samples.length, n)((j, i) => c(samples(j)._2) * samples(j)._3(i))
        val b = DenseVector(samples.map(s => c(s._1)).toArray)
        (a.t * a + DenseMatrix.eye[Double](n) * 1e-10) \ (a.t * b)
      }
      val (r, g, b) = (channel(_.r), channel(_.g), channel(_.b))
      SphericalHarmonicsLight((0 until n).map(i => Vector(r(i), g(i), b(i))))
    }
  }
}

object SphericalHarmonicsOptimizer {
  def apply(renderer: ParametricModel, target: PixelImage[RGBA])(implicit rnd: Random): SphericalHarmonicsOptimizer =
    new SphericalHarmonicsOptimizer(renderer, target)
  def apply(renderer: ParametricModel, target: PixelImage[RGBA], rnd: Random)(implicit d: DummyImplicit): SphericalHarmonicsOptimizer =
    new SphericalHarmonicsOptimizer(renderer, target)(rnd)
}
