/*
 * Computes per-vertex tangent and bitangent directions from texture coordinates by adding each
 * triangle's UV-derived frame to its three vertices, then normalizing every sum.
 */
package faces.render.prt.utils

import scalismo.geometry.{Point, Vector, Vector3D, _2D, _3D}
import scalismo.mesh.{SurfacePointProperty, TriangleList}

object NormalMaps {

  /**
    * Tangents and bitangents from a texture mapping: per triangle T = (e1·Δv2 − e2·Δv1)/det, B = (e2·Δu1 − e1·Δu2)/det,
    * summed at the triangle's vertices and normalised per vertex (per-vertex properties despite the name).
    */
  def tangentsBitangentsPerTriangle(uv: SurfacePointProperty[Point[_2D]],
                                    surface: SurfacePointProperty[Point[_3D]],
                                    triangulation: TriangleList): (SurfacePointProperty[Vector[_3D]], SurfacePointProperty[Vector[_3D]]) = {
    val n = surface.pointData.size
    val tangents = Array.fill[Vector[_3D]](n)(Vector3D.zero)
    val bitangents = Array.fill[Vector[_3D]](n)(Vector3D.zero)
    for (cell <- triangulation.triangles) {
      val Seq(i0, i1, i2) = Seq(cell.ptId1, cell.ptId2, cell.ptId3).map(_.id)
      val (e1, e2) = (surface.pointData(i1) - surface.pointData(i0), surface.pointData(i2) - surface.pointData(i0))
      val (d1, d2) = (uv.pointData(i1) - uv.pointData(i0), uv.pointData(i2) - uv.pointData(i0))
      // `det` is twice the signed UV area; triangles with a near-zero value (collapsed UVs) are
      // skipped because dividing by it would give huge or infinite vectors.
      val det = d1.x * d2.y - d2.x * d1.y
      if (math.abs(det) > 1e-12) {
        // Example: e1 = (1,0,0), e2 = (0,1,0), d1 = (1,0), d2 = (0,1) give det = 1, t = (1,0,0)
        // and b = (0,1,0).
        val t = (e1 * d2.y - e2 * d1.y) / det
        val b = (e2 * d1.x - e1 * d2.x) / det
        for (i <- Seq(i0, i1, i2)) { tangents(i) = tangents(i) + t; bitangents(i) = bitangents(i) + b }
      }
    }
    // A vertex touched only by skipped triangles, or whose sums cancel, still has a zero vector
    // and gets `unitX`, so every returned vector has unit length.
    def unit(v: Vector[_3D]): Vector[_3D] = if (v.norm > 0) v.normalize else Vector3D.unitX
    (SurfacePointProperty(triangulation, tangents.map(unit).toIndexedSeq), SurfacePointProperty(triangulation, bitangents.map(unit).toIndexedSeq))
  }
}
