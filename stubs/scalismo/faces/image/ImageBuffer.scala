// Stand-in for scalismo-faces scalismo.faces.image.ImageBuffer: a mutable image (column-major storage).
package scalismo.faces.image

class ImageBuffer[A] private (val width: Int, val height: Int, data: Array[Any]) {
  def apply(x: Int, y: Int): A = data(x * height + y).asInstanceOf[A]
  def update(x: Int, y: Int, v: A): Unit = data(x * height + y) = v
  /** An immutable copy. */
  def toImage: PixelImage[A] = PixelImage.fromArray(PixelImageDomain(width, height), data.clone())
}

object ImageBuffer {
  def makeConstantBuffer[A](width: Int, height: Int, value: A): ImageBuffer[A] =
    new ImageBuffer[A](width, height, Array.fill[Any](width * height)(value))
  /**
   * Evaluates value once and shares it across all pixels, unlike scalismo-faces, which evaluates
   * it per pixel.
   */
  def makeInitializedBuffer[A](width: Int, height: Int)(value: A): ImageBuffer[A] = makeConstantBuffer(width, height, value)
}
