package faces.render.prt.parametricrendering.techniques.data

import faces.render.prt.GreyOrRGB
import faces.render.prt.render.brdf.SHBrdf
import faces.render.prt.render.brdf.SHBrdf.CosineTerm
import faces.render.prt.utils.TangentSpace
import scalismo.mesh.MeshSurfaceProperty

/**
  * A collection of things needed for rendering using the universal technique.
  */
case class UniversalPrtAuxiliaryData(
  tangentSpace: TangentSpace,
  brdf: GreyOrRGB[MeshSurfaceProperty[SHBrdf with CosineTerm]]
)
