package faces.apps.prt.utils

import faces.render.prt.parametricrendering.getObjectSpaceViewDirections
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.render.Affine3D
import scalismo.geometry.{Vector, _3D}
import scalismo.mesh.{SurfacePointProperty, TriangleMesh3D}

/** Per vertex `p - eye` in object space (eye to surface, not normalised); forwards to the core's helper. */
object ViewDirections {
  def objectSpaceView(mesh: TriangleMesh3D, renderParameter: RenderParameter): SurfacePointProperty[Vector[_3D]] = getObjectSpaceViewDirections(mesh, renderParameter)
  def objectSpaceView(mesh: TriangleMesh3D, modelViewTransform: Affine3D): SurfacePointProperty[Vector[_3D]] = getObjectSpaceViewDirections(mesh, modelViewTransform)
}
