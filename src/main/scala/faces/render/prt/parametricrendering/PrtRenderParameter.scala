package faces.render.prt.parametricrendering

import faces.render.prt.render.PointLight

/**
 * All parameters needed for PRT rendering that are not included in the [[scalismo.faces.parameters.RenderParameter]].
 *
 * @param pointLights A collection of point lights. May be empty, i.e. no external illumination.
 * @param lightIntensityFixEnabled Enable compensation of rendered light intensity over the sphere.
 */
case class PrtRenderParameter(
  pointLights: IndexedSeq[PointLight] = IndexedSeq.empty[PointLight],
  lightIntensityFixEnabled: Boolean = true
) {
  /** Simple way to add point lights. */
  def addPointLight(pointLight: PointLight) = copy(pointLights = pointLight +: pointLights)

  /** Enable compensation of rendered light intensity over the sphere. */
  def withLightIntensityFix: PrtRenderParameter = copy(lightIntensityFixEnabled = true)
  /** Disable compensation of rendered light intensity over the sphere. */
  def withoutLightIntensityFix: PrtRenderParameter = copy(lightIntensityFixEnabled = false)
}

/**
 * The defaults have no point lights, which means no external illumination, and light intensity
 * compensation turned on. addPointLight prepends, so the most recently added light comes first in
 * pointLights.
 */
object PrtRenderParameter {
  /** Uses the default arguments. */
  def default = PrtRenderParameter()
}
