package faces.paper.fit.deluminate

import breeze.linalg.DenseVector
import faces.paper.fit.deluminate.SelfOcclusionSphericalHarmonicsSolver.{IlluminatedPoint, solveEquationSystem}
import faces.render.prt.numerics.SH.SHRotation
import faces.render.prt.parametricrendering.ParametricPrtMoMoRenderer
import faces.render.prt.rgbSHVectorToScalismoLight
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.parameters.{RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.render.TriangleRenderer.TriangleFragment
import scalismo.faces.render.{TriangleRenderer, ZBuffer}
import scalismo.mesh.{BarycentricCoordinates, TriangleId, TriangleMesh3D}
import scalismo.utils.Random

/**
 * Shadow-aware least-squares estimate of the SH environment light: like the plain SphericalHarmonicsOptimizer, but each
 * sample point sees the light through its PRT transfer (self-occlusion), taken from the renderer's transfer model.
 */
class SelfOcclusionSphericalHarmonicsOptimizer(val renderer: ParametricPrtMoMoRenderer[_, _], val targetImage: PixelImage[RGBA])(implicit val rnd: Random) {

  def optimize(rps: RenderParameter, sampler: TriangleMesh3D => IndexedSeq[(TriangleId, BarycentricCoordinates)]): SphericalHarmonicsLight = {
    val mesh = renderer.instance(rps)
    solve(rps, mesh, sampler(mesh.shape))
  }

  def optimize(rps: RenderParameter, points: IndexedSeq[(TriangleId, BarycentricCoordinates)]): SphericalHarmonicsLight =
    solve(rps, renderer.instance(rps), points)

  /** Uses the points visible in the target under rps; returns rps.environmentMap if there are none. */
  private def solve(rps: RenderParameter, mesh: VertexColorMesh3D, points: IndexedSeq[(TriangleId, BarycentricCoordinates)]): SphericalHarmonicsLight = {
    val shape = mesh.shape
    // grey transfer: single-bounce transfer is simulated for the first channel only
    val transfer = renderer.getRenderer(rps.momo.coefficients, mesh).transfer.projectToGrey
    val seen = TriangleRenderer.renderCorrespondence(shape, rps.pointShader,
      ZBuffer[Option[TriangleFragment]](targetImage.width, targetImage.height, None)).toImage
    // z-buffer test: the surface seen at the sample's pixel is the sample itself (within 1% of the mesh size)
    val tolerance = 0.01 * math.sqrt((0 until 3).map { k => val c = shape.points.map(_.toArray(k)); math.pow(c.max - c.min, 2) }.sum)
    val illuminated = points.flatMap { case (tid, bcc) =>
      val p = rps.renderTransform(shape.position(tid, bcc))
      val (x, y) = (math.floor(p.x).toInt, math.floor(p.y).toInt)
      val visible = x >= 0 && y >= 0 && x < targetImage.width && y < targetImage.height &&
        seen(x, y).exists(f => (shape.position(f.triangleId, f.worldBCC) - shape.position(tid, bcc)).norm < tolerance)
      if (!visible) None
      else Some(IlluminatedPoint(transfer(tid, bcc), shape.vertexNormals(tid, bcc), rps.colorTransform.invert(targetImage(x, y).toRGB), mesh.color(tid, bcc).toRGB))
    }
    if (illuminated.isEmpty) rps.environmentMap
    else {
      // object-space light (the PRT shader lights object-space normals), rotated into the world: the inverse of the
      // renderers' world-to-object SHRotation(pose.transform.inverted)
      val light = solveEquationSystem(illuminated)
      val toWorldRotation = SHRotation(rps.pose.transform)
      def toWorld(c: Int) = toWorldRotation * DenseVector(light.map(_.toArray(c)).toArray)
      rgbSHVectorToScalismoLight((toWorld(0), toWorld(1), toWorld(2)))
    }
  }

  override def toString = "SelfOcclusionSphericalHarmonicsOptimizer"
}
