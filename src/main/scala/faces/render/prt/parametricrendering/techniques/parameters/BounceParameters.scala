package faces.render.prt.parametricrendering.techniques.parameters

import faces.render.prt.parametricrendering.{ParameterInfo, ParameterSummary, TechniqueParameters}

/** Parameters of techniques that simulate interreflections; 0 and 1 bounces both mean the direct (shadow) pass only. */
trait BounceParameters extends TechniqueParameters {
  val bounces: Int
  def isSingleBounce: Boolean = bounces <= 1
  def withLightBounces(bounces: Int): TThis
  def noInterreflections(): TThis = withLightBounces(0)

  override def summary: ParameterSummary = super.summary.append(ParameterInfo("Light Bounces") -> (bounces max 1))
}
