package faces.apps.prt

import breeze.linalg.DenseVector
import faces.render.prt.functions.SphericalFunction
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH.SHProjectionSamples
import scalismo.faces.color.{RGB, RGBA}
import scalismo.mesh.MeshSurfaceProperty

package object tools {

  /** Spherical Harmonics projection : the spherical function can return an RGB value.
    * @param f Spherical function to be projected
    * @param samples Precomputed samples and SH basis values, see [[SHProjectionSamples]]
    * @return 3-Tuple of Real vectors containing the SH coefficients for each color channel
    */
  def projectRGB(f: SphericalFunction[RGB],
                 samples: SHProjectionSamples): (DenseVector[Double], DenseVector[Double], DenseVector[Double]) = {
    // All three channels are projected with the same samples, so the three coefficient vectors
    // share one basis order and length.
    val r = SH.project[Double](f.map(_.r), samples)
    val g = SH.project[Double](f.map(_.g), samples)
    val b = SH.project[Double](f.map(_.b), samples)
    (r, g, b)
  }

  /** Multiply a BSDF vector with an albedo map to get colored BSDFs.
    * @param meshSurfaceProperty Albedo map
    * @param bsdf Precomputed interreflected BSDF vector
    * @return Tuple of 3 mesh properties, containing the BSDFs for (r,g,b). */
  def getColoredBSDF(meshSurfaceProperty: MeshSurfaceProperty[RGBA], bsdf: DenseVector[Double]):
  (MeshSurfaceProperty[DenseVector[Double]], MeshSurfaceProperty[DenseVector[Double]], MeshSurfaceProperty[DenseVector[Double]]) = {
    // Every BSDF coefficient at a surface point is scaled by that point's channel value; for
    // example, c.r = 0.5 halves the red vector. Alpha is ignored.
    val bsdfR = meshSurfaceProperty.map(c => bsdf * c.r)
    val bsdfG = meshSurfaceProperty.map(c => bsdf * c.g)
    val bsdfB = meshSurfaceProperty.map(c => bsdf * c.b)
    (bsdfR, bsdfG, bsdfB)
  }

}
