package tutorial.faces

import scalismo.color.{ColorSpaceOperations, RGB, RGBA}
import scalismo.faces.color.HSV
import scalismo.faces.gui.GUIBlock._
import scalismo.faces.gui._
import scalismo.faces.image._

import scala.util.Try

object Images extends App {
  
  val width = 400
  val height = 200
  /**
   * Maximum is at (399, 199): 0.9975 + 0.995 = 1.9925, so 2 itself is never reached.
   */
  def f : (Int, Int) => Double = (x: Int, y : Int) => {
    x / 400.0 + y / 200.0
  }  // gray-scale value in [0, 2]

  // create an image by specifying its size and function
  // point At(0,0) is top-left corner
  val image = PixelImage(width, height, f)

  // display it on screen!
  ImagePanel(image).displayIn("Image")

  // it's a generic data structure: can hold anything
  // for instance, the value we put in
  println(image(30, 30))   // should be 0.225 = 30/400 + 30/200

  // the size and pixel layout of an image are described by a "Domain" object
  val domain = PixelImageDomain(width, height)

  // we can simply re-use it to generate an image with it
  PixelImage(domain, f)

  // the domain itself is given by the underlying points
  val data = domain.points.map{ case (x,y) => f(x,y) }.toIndexedSeq

  // we can use this data to create a new image
  val fromData = PixelImage(domain, data)

  // Data was built in domain.points order, so this should look the same as the first image.
  ImagePanel(fromData).displayIn("Image from data")

  // ... or from an Array
  val arrayImage = PixelImage(domain, data.toArray)

  // ... or via a function {Int,Int} => {A}
  // NOTE: Lazy images do not store the sampled image, but resample the function each time
  val lazyImage = PixelImage.view(100, 100, (x,y) => { Thread.sleep(1000); y / 100.0 })

  // Every read calls the function again, so this blocks about one second and returns 70 / 100 =
  // 0.7.
  println("value at (40, 70) is " + lazyImage(40, 70))

  // we can operate on images using pixel-wise operations:

  // map values
  image.map(x => math.sqrt(x))

  // map values including locations
  image.mapWithIndex{ (d, x, y) => if ( ((x+y) % 10) == 0) 1.0 else d }

  // group Swing components into a single one
  val combinedImages = stack(ImagePanel(image), ImagePanel(fromData))

  // the result is just another Swing component, which we display
  combinedImages.displayIn("two images")

  val white = RGB.White
  val red = RGB(1,0,0)
  val halfTransparent = RGBA(0,1,1, 0.5)

  // color spaces implement basic mathematical operations
  val linearCombination = red * 0.5 + white * 0.3 + halfTransparent.toRGB * 0.2
  /**
   * red*0.5 + white*0.3 + (0,1,1)*0.2 = (0.8, 0.5, 0.5).
   */
  val rgba = linearCombination.toRGBA
  val awtColor = rgba.toAWTColor  // convert to Java AWT Color
  /**
   * The hue is in radians: PI / 3 is 60 degrees.
   */
  val hsv = HSV(java.lang.Math.PI / 3, 0.5, 0.5)  // another color space

  // Let there be color
  val colorImage = PixelImage(domain, (x,y) => HSV(2.0 * x * math.Pi / 400, y / 200.0, 1.0).toRGB )

  // Hue goes once round the circle across the 400 columns, and saturation rises from 0 at the top
  // row.
  ImagePanel(colorImage).displayIn("Let there be color")

  val domainRowMajor = new RowMajorImageDomain(width,height)

  // RowMajor domain stores points in different order. used for loading Row-Major data, eg double[] arrays
  val rowMajorImage = PixelImage(domainRowMajor, data)   // the same data interpreted differently

  // The same values in a different point order, so the gradient is laid out differently from the
  // first image.
  ImagePanel(rowMajorImage).displayIn("Image row major")

  // accessing a point outside of the image fails, we can catch it:
  println("access outside of strict image fails: " + Try{ println(rowMajorImage(500,500)) }.isFailure)

  import scalismo.faces.image.AccessMode._  // enable access modes

  // wrap an image to change its access mode
  val mirroredBorders = rowMajorImage.withAccessMode(Mirror[Double]())

  // now we can access out-of-bounds locations
  println("mirrored border accessed: " + mirroredBorders(500, 500))

  // interpolating images can be useful
  val interpolatedImage = image.interpolate(ColorSpaceOperations.doubleColorSpace)
  interpolatedImage(2.4, 2.9)

  // interpolation in scalismo-faces is very (too?) generic
  // there's the special case, nearest neighbor:
  val nnImage = image.interpolateNearestNeighbour() // no need to specify color operations

  // or, for full flexibility, provide your own interpolation kernel:
  import scalismo.faces.image.InterpolationKernel.CubicKernel
  val kernelInterpolation = image.interpolate(CubicKernel.catmullRom)

}
