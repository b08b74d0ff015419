// Stand-in for scalismo-faces scalismo.faces.image: PixelImage (immutable image, x = column, (0,0) top-left)
// with its domains (column-major PixelImageDomain, RowMajorImageDomain), access modes and interpolation kernels.
package scalismo.faces.image

import scalismo.faces.color.ColorSpaceOperations
import scala.reflect.ClassTag

/** Column-major: storage index = x * height + y; `points` lists (x, y) in storage order. */
class PixelImageDomain(val width: Int, val height: Int) {
  def size: (Int, Int) = (width, height)
  def length: Int = width * height
  private[image] def index(x: Int, y: Int): Int = x * height + y
  private[image] def coordinates(i: Int): (Int, Int) = (i / height, i % height)
  def points: IndexedSeq[(Int, Int)] = (0 until length).map(coordinates)
}

object PixelImageDomain {
  def apply(width: Int, height: Int): PixelImageDomain = new PixelImageDomain(width, height)
}

/** Row-major: storage index = y * width + x. */
class RowMajorImageDomain(width: Int, height: Int) extends PixelImageDomain(width, height) {
  override private[image] def index(x: Int, y: Int): Int = y * width + x
  override private[image] def coordinates(i: Int): (Int, Int) = (i % width, i / width)
}

/** How a PixelImage answers reads at (x, y), in particular outside the image. */
abstract class AccessMode[A] {
  private[image] def read(img: PixelImage[A], x: Int, y: Int): A
}

object AccessMode {
  private[image] case class Strict[A]() extends AccessMode[A] {
    private[image] def read(img: PixelImage[A], x: Int, y: Int): A =
      if (x >= 0 && y >= 0 && x < img.width && y < img.height) img.raw(x, y)
      else throw new IndexOutOfBoundsException(s"pixel ($x, $y) outside ${img.width}x${img.height} image")
  }
  /** Reflects coordinates at the borders: -1 reads 0, width reads width - 1. */
  case class Mirror[A]() extends AccessMode[A] {
    private def m(v: Int, n: Int): Int = { val p = ((v % (2 * n)) + 2 * n) % (2 * n); if (p < n) p else 2 * n - 1 - p }
    private[image] def read(img: PixelImage[A], x: Int, y: Int): A = img.raw(m(x, img.width), m(y, img.height))
  }
  /** `value` outside the image. */
  case class Padded[A](value: A) extends AccessMode[A] {
    private[image] def read(img: PixelImage[A], x: Int, y: Int): A =
      if (x >= 0 && y >= 0 && x < img.width && y < img.height) img.raw(x, y) else value
  }
}

/** A separable filter kernel k(d) with support |d| < radius. */
trait InterpolationKernel {
  def radius: Double
  def apply(d: Double): Double
}

object InterpolationKernel {
  object BilinearKernel extends InterpolationKernel {
    def radius: Double = 1.0
    def apply(d: Double): Double = math.max(0.0, 1.0 - math.abs(d))
  }
  object CubicKernel {
    /** Keys cubic with a = -0.5 (Catmull-Rom spline). */
    val catmullRom: InterpolationKernel = new InterpolationKernel {
      def radius: Double = 2.0
      def apply(d: Double): Double = {
        val t = math.abs(d)
        if (t < 1) 1.5 * t * t * t - 2.5 * t * t + 1 else if (t < 2) -0.5 * t * t * t + 2.5 * t * t - 4 * t + 2 else 0.0
      }
    }
  }
}

class PixelImage[A] private (val domain: PixelImageDomain, get: (Int, Int) => A, mode: AccessMode[A]) {
  def width: Int = domain.width
  def height: Int = domain.height
  private[image] def raw(x: Int, y: Int): A = get(x, y)

  def apply(x: Int, y: Int): A = mode.read(this, x, y)

  def withAccessMode(mode: AccessMode[A]): PixelImage[A] = new PixelImage(domain, get, mode)

  /** Pixel values in storage order. */
  def values: IndexedSeq[A] = domain.points.map { case (x, y) => get(x, y) }
  def toArray(implicit tag: ClassTag[A]): Array[A] = values.toArray

  def map[B](f: A => B): PixelImage[B] = PixelImage(domain, (x: Int, y: Int) => f(get(x, y)))
  def mapWithIndex[B](f: (A, Int, Int) => B): PixelImage[B] = PixelImage(domain, (x: Int, y: Int) => f(get(x, y), x, y))
  def zip[B](that: PixelImage[B]): PixelImage[(A, B)] = PixelImage(domain, (x: Int, y: Int) => (get(x, y), that(x, y)))

  /** A materialised copy (evaluates a lazy view once). */
  def buffer: PixelImage[A] = PixelImage(domain, get)
  def toBuffer: ImageBuffer[A] = {
    val b = ImageBuffer.makeConstantBuffer[A](width, height, null.asInstanceOf[A])
    for ((x, y) <- domain.points) b(x, y) = get(x, y)
    b
  }

  /** Reads with coordinates clamped to the image (edge replication). */
  private def clampedRead(x: Int, y: Int): A = get(math.max(0, math.min(width - 1, x)), math.max(0, math.min(height - 1, y)))

  /** Normalised kernel filter centred at (cx, cy) (pixel centres at integer positions), kernel stretched by (fx, fy). */
  private def filter(k: InterpolationKernel, cx: Double, cy: Double, fx: Double, fy: Double)(implicit ops: ColorSpaceOperations[A]): A = {
    var acc = ops.zero
    var wSum = 0.0
    for (i <- math.ceil(cx - k.radius * fx).toInt to math.floor(cx + k.radius * fx).toInt;
         j <- math.ceil(cy - k.radius * fy).toInt to math.floor(cy + k.radius * fy).toInt) {
      val w = k((i - cx) / fx) * k((j - cy) / fy)
      if (w != 0.0) { acc = ops.add(acc, ops.scale(clampedRead(i, j), w)); wSum += w }
    }
    ops.scale(acc, 1.0 / wSum)
  }

  /** Bilinear resampling to w x h (the kernel widens when shrinking, against aliasing). */
  def resample(w: Int, h: Int)(implicit ops: ColorSpaceOperations[A]): PixelImage[A] = resample(w, h, InterpolationKernel.BilinearKernel)
  def resample(w: Int, h: Int, kernel: InterpolationKernel)(implicit ops: ColorSpaceOperations[A]): PixelImage[A] = {
    val sx = width.toDouble / w
    val sy = height.toDouble / h
    PixelImage(w, h, (x: Int, y: Int) => filter(kernel, (x + 0.5) * sx - 0.5, (y + 0.5) * sy - 0.5, math.max(1.0, sx), math.max(1.0, sy)))
  }

  /** Continuous image: value at real coordinates, pixel (x, y) sits at (x.0, y.0); bilinear. */
  def interpolate(ops: ColorSpaceOperations[A]): (Double, Double) => A = interpolate(InterpolationKernel.BilinearKernel)(ops)
  def interpolate(kernel: InterpolationKernel)(implicit ops: ColorSpaceOperations[A]): (Double, Double) => A =
    (x: Double, y: Double) => filter(kernel, x, y, 1.0, 1.0)
  def interpolateNearestNeighbour(): (Double, Double) => A =
    (x: Double, y: Double) => clampedRead(math.round(x).toInt, math.round(y).toInt)
}

object PixelImage {
  private def stored[A](domain: PixelImageDomain, data: Array[Any]): PixelImage[A] =
    new PixelImage[A](domain, (x, y) => data(domain.index(x, y)).asInstanceOf[A], AccessMode.Strict[A]())
  private[image] def fromArray[A](domain: PixelImageDomain, data: Array[Any]): PixelImage[A] = stored(domain, data)

  /** Evaluates f once per pixel (column-major storage). */
  def apply[A](width: Int, height: Int, f: (Int, Int) => A): PixelImage[A] = apply(PixelImageDomain(width, height), f)
  def apply[A](domain: PixelImageDomain, f: (Int, Int) => A): PixelImage[A] =
    stored(domain, Array.tabulate[Any](domain.length) { i => val (x, y) = domain.coordinates(i); f(x, y) })
  /** data in the domain's storage order. */
  def apply[A](domain: PixelImageDomain, data: IndexedSeq[A]): PixelImage[A] = stored(domain, data.toArray[Any])

  /** Lazy image: f is called on every read. */
  def view[A](width: Int, height: Int, f: (Int, Int) => A): PixelImage[A] = view(PixelImageDomain(width, height), f)
  def view[A](domain: PixelImageDomain, f: (Int, Int) => A): PixelImage[A] = new PixelImage[A](domain, f, AccessMode.Strict[A]())

  object implicits {
    /** Pixel-wise arithmetic; both images of one size. */
    implicit class PixelImageArithmetic[A](img: PixelImage[A])(implicit ops: ColorSpaceOperations[A]) {
      def -(other: PixelImage[A]): PixelImage[A] = img.zip(other).map { case (a, b) => ops.add(a, ops.scale(b, -1.0)) }
      def x(other: PixelImage[A]): PixelImage[A] = img.zip(other).map { case (a, b) => ops.multiply(a, b) }
    }
  }
}
