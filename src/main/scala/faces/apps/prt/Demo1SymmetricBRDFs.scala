/*
 * Renders a mesh lit by spherical-harmonic light through precomputed radiance transfer in an
 * interactive window, using a zonal cosine-power BRDF split into red, green and blue channels. At
 * startup the object loads the mesh, projects the BRDF, simulates per-channel transfer over the
 * mesh's occlusion data, and projects an environment image plus a directional lobe into SH light
 * vectors. These vals must stay in declaration order because later ones read earlier ones. Each
 * frame, render rotates the light by the mouse drag, moves it into object space, and shades the
 * mesh with the transfer set that transferIndex selects.
 */
package faces.apps.prt

import java.awt.event.KeyEvent
import javax.swing.JFrame

import breeze.linalg.DenseVector
import faces.apps.prt.diagnostics.Stopwatch
import faces.apps.prt.mesh.MeshLoader
import faces.apps.prt.utils.ViewDirections
import faces.render.prt.tupleToGreyOrRGB
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.numerics.SH
import faces.render.prt.numerics.SH._
import faces.render.prt.transfersimulation._
import faces.render.prt.render.shaders.{GlossyShader, Gouraud, LambertShader}
import faces.render.prt.render.utils.{CubeProjectionRenderer, SkyboxRenderer}
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.io.PixelImageIO
import scalismo.faces.render.{TriangleRenderer, ZBuffer}
import scalismo.geometry.Vector3D
import scalismo.mesh.{ConstantProperty, MeshSurfaceProperty, TriangleMesh3D}

/**
  * Demo renderer showing symmetric BRDFs from a spherical environment map.
  */
object Demo1SymmetricBRDFs extends JFrame with ui.InteractiveApp {
  /**
   * Base directory joined to the mesh and environment file names by plain string concatenation, so
   * it must end with a separator.
   */
  val rootFolder = "C:/Users/demo/Dropbox/Studium/Bachelorarbeit/Data/"
  
  // prerequisites
  val mshMesh = MeshLoader.loadMesh(stringToFile(rootFolder + "test-scene-1.ply")).get
  val mesh = mshMesh.triangleMesh
  val glossy: Boolean = true
  val shOrder = 5
  val samplesCountSqrt = 40
  val numBounces = 2
  /**
   * One sample set of 40 * 40 = 1600 directions at order 5 is shared by the BRDF projection and
   * both light projections, so all coefficient vectors have matching length.
   */
  val shSamples = SHProjectionSamples(samplesCountSqrt * samplesCountSqrt, shOrder)

  /**
   * Mutable state shared by keyPressed, which changes and clamps it, and render, which reads it.
   */
  var transferIndex = 0
  
  // compute BRDF on RGB vertex colors
  val vertexColor = mshMesh.getVertexColor.getOrElse(ConstantProperty(mesh.triangulation,RGBA.White))
  // splits the colored BRDF into one BRDF per color channel
  val (brdfR, brdfG, brdfB) = faces.apps.prt.tools.getColoredBSDF(vertexColor, getBRDF)
  
  // transfer data either glossy or lambert
  val (transferR, transferG, transferB) = getTransferData
  
  // light from an environment map plus a bright directional light
  val (lightR, lightG, lightB) = getLightEnvironment

  def getTransferData: (IndexedSeq[Transfer], IndexedSeq[Transfer], IndexedSeq[Transfer]) = {
    // The occlusion data is computed once and reused by all three channel simulations.
    val raycastData = Stopwatch(Some("Generating Raycast Data"))(OcclusionInformation.forMesh(mesh, 400))
    
    Stopwatch(Some("Generating Transfer Data")) {
      val simulator: (TriangleMesh3D, OcclusionInformation, Int, Int, MeshSurfaceProperty[DenseVector[Double]]) => TransferSimulatorMultiBounce =
        // Partially applied constructors let one expression pick the simulator type from the
        // glossy flag. Each channel then gets its own simulator fed with that channel's BRDF.
        if (glossy) new GlossySimulator(_, _, _, _, _) else new LambertSimulator(_, _, _, _, _)

      val transferDataR = simulator(mesh, raycastData, numBounces, shOrder, brdfR).simulateAll()
      val transferDataG = simulator(mesh, raycastData, numBounces, shOrder, brdfG).simulateAll()
      val transferDataB = simulator(mesh, raycastData, numBounces, shOrder, brdfB).simulateAll()
      
  
      (transferDataR, transferDataG, transferDataB)
    }
  }
  
  
  def getBRDF: DenseVector[Double] = {
    val brdfExponent = if (glossy) 5.0 else 1.0
    def symmetricFunction(theta: Double) = {
      // Clamped cosine power: at theta = 60 degrees, exponent 5 gives 0.5^5 = 0.03125, exponent 1
      // gives 0.5. Past 90 degrees the result is 0.
      math.pow(math.max(math.cos(theta), 0), brdfExponent)
    }

    // The function depends only on the angle to the pole, so it is projected to zonal harmonics,
    // turned into convolution form and normalized.
    SH.projectZH(symmetricFunction, shSamples).asConvolution.normalized
  }

  def getLightEnvironment: (DenseVector[Double], DenseVector[Double], DenseVector[Double]) = {
    val environmentTexture = PixelImageIO.read[RGB](stringToFile(rootFolder + "env01.jpg"))(BufferedImageConverter.ConverterRGB).get
    val environment = CylindricalEnvironmentMap(environmentTexture)

    val (r, g, b) = faces.apps.prt.tools.projectRGB(environment, shSamples)

    val brightLightDirection = Vector3D(0, 0, 1)
    // The same clamped power-5 lobe around +z, windowed with the sinc window. It is added equally
    // to all three channels, so it brightens the light without tinting it.
    val brightLight = SH.project(v => math.pow(math.max(v.dot(brightLightDirection), 0.0), 5), shSamples).normalized.windowed(SH.sincWindow)

    (
      r + brightLight,
      g + brightLight,
      b + brightLight
    )
  }

  
  // keyboard handler
  override def keyPressed(e: KeyEvent): Unit = {
    e.getKeyCode match {
      case KeyEvent.VK_LEFT =>
        transferIndex -= 1
      case KeyEvent.VK_RIGHT =>
        transferIndex += 1
      case _ =>
    }
    // keep the index within the available transfer data
    transferIndex = transferIndex.min(transferR.length - 1).max(0)
  }

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    val renderParameters = defaultParams

    // Drag offsets are divided by 100 before they are used as rotation parameters.
    val lightRotation = SHRotation(dragged2.y/100, dragged2.x/100, 0) // rotation by user
    val lightWorldR = lightRotation * lightR // rotate SH environment so user can inspect light from different angles
    val lightWorldG = lightRotation * lightG // rotate SH environment so user can inspect light from different angles
    val lightWorldB = lightRotation * lightB // rotate SH environment so user can inspect light from different angles

    // object space
    val world2Object = SHRotation(renderParameters.pose.transform.inverted)
    val lightObjR = world2Object * lightWorldR
    val lightObjG = world2Object * lightWorldG
    val lightObjB = world2Object * lightWorldB

    val tR = transferR(transferIndex)
    val tG = transferG(transferIndex)
    val tB = transferB(transferIndex)
    
    // Only the glossy path also receives per-vertex object-space view directions.
    val shader = if (glossy) {
      // render with GlossyShader
      GlossyShader(
        (tR, tG, tB),
        (lightObjR, lightObjG, lightObjB),
        (brdfR, brdfG, brdfB),
        mesh.vertexNormals,
        ViewDirections.objectSpaceView(mesh, renderParameters)
      )
    } else {
      // render with LambertShader
      LambertShader(
        (tR, tG, tB),
        (lightObjR, lightObjG, lightObjB),
        (brdfR, brdfG, brdfB),
        mesh.vertexNormals
      )
    }

    val gouraudShader = Gouraud.GouraudExtension(shader).asGouraud(mesh.triangulation)

    val buffer = new ZBuffer[RGBA](w, h, RGBA.BlackTransparent)

    // Order matters: the skybox fills the background, the cube preview is drawn into the lower
    // right corner, and the mesh is drawn last through the z-buffer.
    SkyboxRenderer.render(buffer, (lightWorldR, lightWorldG, lightWorldB), renderParameters)
    CubeProjectionRenderer.inLowerRight(buffer).render((lightWorldR, lightWorldG, lightWorldB))
    TriangleRenderer.renderMesh(mesh, renderParameters.pointShader, gouraudShader, buffer).toImage
  }
}
