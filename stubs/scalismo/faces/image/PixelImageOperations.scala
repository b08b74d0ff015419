// Stand-in for scalismo-faces scalismo.faces.image: PixelImageOperations (stitching, insetting) and
// PixelImageNormalization (linear range mapping).
package scalismo.faces.image

object PixelImageOperations {
  /** Images side by side, left to right, top-aligned; all of the same height. */
  def stitchHorizontal[A](images: IndexedSeq[PixelImage[A]]): PixelImage[A] = {
    val offsets = images.scanLeft(0)(_ + _.width)
    PixelImage(offsets.last, images.map(_.height).max, (x: Int, y: Int) => {
      val i = offsets.lastIndexWhere(_ <= x)
      images(i)(x - offsets(i), y)
    })
  }

  /** `image` drawn over `background` with its top-left corner at (left, top), clipped to the background. */
  def insetImage[A](background: PixelImage[A], image: PixelImage[A], left: Int, top: Int): PixelImage[A] =
    PixelImage(background.domain, (x: Int, y: Int) =>
      if (x >= left && y >= top && x < left + image.width && y < top + image.height) image(x - left, y - top) else background(x, y))
}

object PixelImageNormalization {
  /** Maps the image's [min, max] linearly onto [lower, upper]. */
  def normalizeDoubleImageToRange(img: PixelImage[Double], lower: Double, upper: Double): PixelImage[Double] = {
    val v = img.values
    val (min, max) = (v.min, v.max)
    img.map(p => lower + (p - min) / (max - min) * (upper - lower))
  }
}
