import scalismo.faces.render.InvertibleTransform3D

/** Screen size of an X-ray view; screenTransform maps -1..1 to 0..width, 0..height (XRayTransform). */
case class XRaySize(width: Int, height: Int) {
  def screenTransform: InvertibleTransform3D = XRayTransform(width, height)
}
