/*
 * Builds spherical harmonics lighting for the transfer renderer. Each brightLight function defines
 * a brightness per direction, projects it with SH.project onto the given samples, then calls
 * normalized() and windows the result with SH.sincWindow. makeBrightIlluminationDirected wraps
 * that path into a gray SphericalHarmonicsLight. selectRandomEnvMap loads a random stored render
 * parameter file from a fixed local directory, and Shadow holds constant gray coefficient tables.
 */
package faces.apps.prt.transferrenderer

import java.io.File

import breeze.linalg.DenseVector
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH.{SHProjectionSamples, denseVectorToSHVector}
import scalismo.faces.color.RGB
import scalismo.faces.io.RenderParameterIO
import scalismo.faces.parameters.{DirectionalLight, RenderParameter, SphericalHarmonicsLight}
import scalismo.geometry._
import scalismo.utils.Random

/**
  * A set of environment maps (spherical harmonics light objects) used in different apps.
  * Examples: directed lights, illumination prior.
  */
object EnvironmentMaps {

  /** Mostly useful with exponent 1.5. */
  def brightLightDirected(brightLightDirection: Vector[_3D], exponent: Double, shSamples : SHProjectionSamples) : DenseVector[Double] = {
    // dotp with a light from "direction" - "more parallel to direction" = "brighter"
    // dotp in [-1,1], clip to [0,1]
    def dotp(direction : Vector[_3D], exponent: Double)(v : Vector[_3D]) : Double = {
      // Back-facing directions clamp to 0 before the power. For a unit direction and v at 60
      // degrees, the dot product is 0.5, and 0.5^1.5 gives about 0.354.
      math.pow(math.max(v.dot(direction),0.0), exponent)
    }

    SH.project(dotp(brightLightDirection, exponent) _, shSamples).normalized().windowed(SH.sincWindow)
  }

  def makeBrightIlluminationDirected(lightDirection: Vector[_3D]): SphericalHarmonicsLight = {
    // The samples are rebuilt on every call, so each call repeats this precomputation.
    val shSamples = SH.SHProjectionSamples(10000, 3)

    val ambient = RGB(0.1)
    val diffuse = RGB(0.9)
    // Only the normalized direction of this light reaches the projection; the ambient, diffuse,
    // colour and shininess values have no effect on the result.
    val directional = DirectionalLight(ambient, diffuse, lightDirection, RGB(1.0), 50.0)
    val illumBrightGray = EnvironmentMaps.brightLightDirected(directional.direction.normalize, 1.5, shSamples)
    // Zeroes the first coefficient, which the Shadow tables label (0,0), so the constant,
    // direction-independent part is removed.
    illumBrightGray(0) = 0.0
    // Each scalar coefficient goes to all three channels, which makes the light gray.
    SphericalHarmonicsLight(illumBrightGray.toArray.toIndexedSeq.map(el => Vector(el, el, el)))
  }

  /** "max" version of brightLightDirected */
  def brightLightDirectedDistance(brightLightDirection: Vector[_3D], exponent: Double, shSamples : SHProjectionSamples) : DenseVector[Double] = {
    // closer to direction = brighter; distance between unit vectors is in [0,2]
    def distance(direction : Vector[_3D], exponent: Double)(v : Vector[_3D]) : Double = {
      // If v equals the unit light direction, the base is 2 and the value is 2^exponent. If v is
      // opposite, the distance is 2 and the value is 0.
      math.pow(math.max(2.0 - (v-brightLightDirection).norm, 0.0), exponent)
    }

    SH.project(distance(brightLightDirection, exponent) _, shSamples).normalized().windowed(SH.sincWindow)
  }

  /** Bright area light of radius radiusInRadians around brightLightDirection */
  def brightLightDirectedDisk(brightLightDirection: Vector[_3D], radiusInRadians : Double, lightIntensity : Double,
                              restIntensity : Double, shSamples : SHProjectionSamples) : DenseVector[Double] = {
    // need spherical coords for that ..
    def toSpherical(v : Vector[_3D]) : (Double, Double) = {
      // Theta is the polar angle from +z and phi is the azimuth in (-pi, pi]. A zero vector gives
      // 0/0, so the result is NaN.
      val theta = math.acos(v.z / v.norm)
      val phi = math.atan2(v.y, v.x)
      (theta, phi)
    }

    val (t,f) = toSpherical(brightLightDirection)

    // theta and phi are approximately equally spaced, perfect circular maxima have irregular borders tho..
    def lightDisk(radius : Double, lightIntensity : Double, restIntensity : Double)(v : Vector[_3D]) : Double = {
      val (vt, vf) = toSpherical(v)
      val df = math.abs(f - vf) // azimuths wrap around at ±pi
      // This tests a box in (theta, phi) rather than a true cone. With f = 3.0 and vf = -3.0, df
      // is 6.0, which wraps to about 0.283, so a radius of 0.3 counts as lit.
      if (math.abs(t - vt) > radius || math.min(df, 2 * math.Pi - df) > radius)
        restIntensity
      else
        lightIntensity
    }

    SH.project(lightDisk(radiusInRadians, lightIntensity, restIntensity) _, shSamples).normalized().windowed(SH.sincWindow)
  }

  def selectRandomEnvMap()(implicit rnd : Random) : (SphericalHarmonicsLight, RenderParameter, File) = {
    val dir = "/home/user/work/illuminationPrior/rgb_goodfit_european_bfm_rps/"
    // Only .rps files are candidates. If none are found, head on the empty list throws.
    val files = new File(dir).listFiles.filter(_.getName.endsWith(".rps"))
    val selection = rnd.rng.scalaRandom.shuffle(files.toList).head
    // The call throws if the file cannot be parsed.
    val rps = RenderParameterIO.read(selection).get
    (rps.environmentMap, rps, selection)
  }

  /**
   * Holds three hand-set gray tables of nine coefficients ordered (l,m) as labelled. noseShadow
   * differs from illum1 only at (2,1) and (2,2), and shadow differs from noseShadow at (1,-1),
   * (1,0), (2,-2) and (2,-1).
   */
  object Shadow {
     private val coeff1 = IndexedSeq(
       Vector3D( 1.0, 1.0, 1.0),   // 0,0
       Vector3D( 0.6, 0.6, 0.6),   // 1,-1
       Vector3D( 0.5, 0.5, 0.5),   // 1,0
       Vector3D(-0.1, -0.1, -0.1), // 1,1
       Vector3D( 0.2, 0.2, 0.2),   // 2,-2
       Vector3D(-0.1, -0.1, -0.1), // 2,-1
       Vector3D(-1.2, -1.2, -1.2), // 2,0
       Vector3D(-0.1, -0.1, -0.1), // 2,1
       Vector3D( 0.2, 0.2, 0.2)    // 2,2
    )
    val illum1 = SphericalHarmonicsLight(coeff1)

    private val coeff = IndexedSeq(
      Vector3D( 1.0, 1.0, 1.0),   // 0,0
      Vector3D( 0.6, 0.6, 0.6),   // 1,-1
      Vector3D( 0.5, 0.5, 0.5),   // 1,0
      Vector3D(-0.1, -0.1, -0.1), // 1,1
      Vector3D( 0.2, 0.2, 0.2),   // 2,-2
      Vector3D(-0.1, -0.1, -0.1), // 2,-1
      Vector3D(-1.2, -1.2, -1.2), // 2,0
      Vector3D(-1.7, -1.7, -1.7), // 2,1
      Vector3D( 0.1, 0.1, 0.1)    // 2,2
    )
    val noseShadow = SphericalHarmonicsLight(coeff)

    private val coeff2 = IndexedSeq(
      Vector3D( 1.0, 1.0, 1.0),   // 0,0
      Vector3D( 0.7, 0.7, 0.7),   // 1,-1
      Vector3D( 0.3, 0.3, 0.3),   // 1,0
      Vector3D(-0.1, -0.1, -0.1), // 1,1
      Vector3D(-1.9, -1.9, -1.9), // 2,-2
      Vector3D( 0.0, 0.0, 0.0),   // 2,-1
      Vector3D(-1.2, -1.2, -1.2), // 2,0
      Vector3D(-1.7, -1.7, -1.7), // 2,1
      Vector3D( 0.1, 0.1, 0.1)    // 2,2
    )
    val shadow = SphericalHarmonicsLight(coeff2)
  }

}
