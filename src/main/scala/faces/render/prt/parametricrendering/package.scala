package faces.render.prt

import scalismo.faces.parameters.RenderParameter
import scalismo.faces.render.Affine3D
import scalismo.geometry.{Point3D, Vector, _3D}
import scalismo.mesh.{SurfacePointProperty, TriangleMesh3D}

/**
 * ==Overview==
 * Contains methods for shading and illumination according to computer graphics texts (Shirley, Real-Time Rendering ...)
 * that can be evaluated and used with RGB triplets, SH-coefficient vectors, transfer vectors or transfer matrices.
 *
 * The reflection equation is generally defined as
 * <p style="text-align: center;">L<sub>r</sub>(x, w0) = &int; L(p, w) * &rho;(x, w2w0) * V(x) * cosTheta dw</p>
 * (Shirley 2008: Physically Based Rendering, equation 4.3)
 *
 * The reflection equation used for PRT ''in a pixel shader'' typically looks like this:
 * <p style="text-align: center;">L<sub>lit</sub> = albedo * &sum; L<sub>lightCoeffs</sub> transfer<sub>albedocCoeffs, angularBands</sub></p>
 *
 *  - Incoming radience from direct and global illumination is projected into SH for angular, diffuse, infinite light.
 *    Infinitely far point-light sources are typical candidates, e.g. the sun.
 *    + PRT shading is applicable for any kind of angular, directional light, including sky dome textures.
 *    + The environment must be static, however, i.e. only preksy rotations and no translations are possible.
 *  - Transfer matrices capture the outgoing light as a function of incoming lighting for an arbitrarily shaded albedo = 1,
 *    typically as a light transport simulation per vertex.
 *    + The transfer matrices must be rotated into the same space as the environment map for the exit radiance L<sub>r</sub>:
 *      L<sub>r</sub> =  Albedo<sub>shaded</sub> * (Albedo<sub>simulated</sub> * Light<sub>SH</sub>)<sub>SH</sub>
 *
 * ==Choices for applying PRT==
 *
 * The PRT representations can be applied in various ways, depending on the building blocks of the technique.
 *
 * 1. ''Transfer matrices'':
 * Infinitely far point-light sources only have directional components, which lead to matrix transfer matrices, capturing
 * the outgoing (light) radiance of a surface patch for all incoming directions, i.e. transfer functions applied to directions of incoming light.
 * Transfer matrices are applicable to surfaces with normal maps, but require more space and a matrix-vector multiply per pixel.
 * The light vector for rendering with transfer matrices must be rotated according to the transfer matrices.
 *
 * 2. ''Transfer vectors'':
 * Transfer vectors can be used for directionally integrated (averaged) outgoing radiance, and are thus only suitable for
 * surfaces without detailed surface normals. Transfer vectors can be applied with a dot product per pixel.
 * Transfer vectors can be applied multiple times per vertex for modulating the rotated lighting vector individually.
 *
 * When SH vectors are used to represent the illumination, the texture as the transfer must be rotated according to the
 * illumination, not according to individual albedos. The reason for this is that the environment map has a scalar
 * coefficient per SH coefficient, whereas SH products (e.g. binary albedo * arbitrary transfer) require a matrix per SH coefficient.
 *
 * - 2.1 ''Transfer vectors'': applied to and interpolated per vertex:
 * - extremely fast
 * - no high-frequency bump map details
 * - environment data must be rotated per vertex => per face rotation possible for comparison
 * - 2.2 ''Transfer vectors'' per pixel
 * - fast
 * - no high-frequency bump map details
 * - environment data and transfer vectors must be rotated per pixel: 'no-cost' rotation
 *
 */
package object parametricrendering {

  /** View directions from the eye, transformed into object space, to every mesh point. */
  def getObjectSpaceViewDirections(mesh: TriangleMesh3D, renderParameters: RenderParameter): SurfacePointProperty[Vector[_3D]] =
    getObjectSpaceViewDirections(mesh, renderParameters.modelViewTransform)

  def getObjectSpaceViewDirections(mesh: TriangleMesh3D, modelViewTransform: Affine3D): SurfacePointProperty[Vector[_3D]] = {
    // The eye sits at the origin of view space. Applying the inverse model-view transform to that
    // origin gives the eye position in the mesh's object space, the same space as the mesh points.
    // Mesh and eye can then be compared without transforming every point into view space.
    val objectSpaceEyePosition = modelViewTransform.inverted.apply(Point3D.origin)
    // Each result is point minus eye, so it points from the eye toward the surface. It is not
    // normalized, and its length is the eye-to-point distance. Callers that need unit directions,
    // or directions toward the viewer, must normalize or negate it. Results keep the mesh's point
    // order and indexing.
    mesh.position.mapPoints(_ - objectSpaceEyePosition)
  }

}
