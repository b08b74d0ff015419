/*
 * Builds an interactive subsurface-scattering demo on a scanned face. The mesh is stacked into
 * three nested shells. Precomputed radiance transfer is simulated per color channel across all
 * shells, and only the outer shell's transfer is kept for display. At start-up the object
 * tabulates three BSDFs and loads the mesh, then runs generateSSSTransfer, which relies on
 * generateSSSLayeredMesh and bsdfSelector. Each frame, render turns drag and wheel state into a
 * pose and an SH light rotation, then draws the Gouraud-shaded mesh, a light cube preview and a
 * skybox into one z-buffer. keyPressed turns the view and steps index, which render reads.
 */
package faces.apps.prt.experiments

import java.awt.event.KeyEvent
import java.io.File

import javax.swing.JFrame

import breeze.linalg.{DenseVector, InjectNumericOps}
import faces.apps.prt.diagnostics.Stopwatch
import faces.apps.prt.ui.InteractiveApp
import faces.apps.prt.utils.ViewDirections.objectSpaceView
import faces.render.prt.{Tuple3, tupleToGreyOrRGB}
import faces.render.prt.environment.CylindricalEnvironmentMap
import faces.render.prt.numerics.SH.{SHProjectionSamples, SHRotation, denseVectorToSHVector, project, sincWindow}
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import faces.render.prt.render.shaders.Gouraud._
import faces.render.prt.render.shaders.UniversalSurfaceSpaceShader
import faces.render.prt.render.utils.{CubeProjectionRenderer, SkyboxRenderer}
import faces.render.prt.transfersimulation.{ObjectToSurfaceSpaceTransfer, OcclusionInformation, Transfer, UniversalPrtSimulator}
import faces.render.prt.utils.Interpolators.ConstantInterpolator
import faces.render.prt.utils.TangentSpace
import scalismo.common.PointId
import scalismo.faces.color.{RGB, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.io.msh.MSHMeshIO
import scalismo.faces.io.PixelImageIO
import scalismo.faces.parameters.{Pose, RenderParameter}
import scalismo.faces.render.{BRDF, ZBuffer, TriangleRenderer}
import scalismo.geometry.{Vector, Vector2D, Vector3D, _3D}
import scalismo.mesh.{SurfacePointProperty, TriangleCell, TriangleList, TriangleMesh3D}

object PRTSubsurfaceScattering2 extends JFrame with InteractiveApp {

  /**
   * Demo of SSS on a face scan:
   * 3-layer geometry, outer, middle and inner layer have different BRDFs.
   */

  val rootFolder = "C:/Users/demo/Data/"

  /**
   * For a light direction above the surface (z > 0) this returns z / 2π, so z = 0.5 gives about
   * 0.0796. Any other direction gets the constant 1 / 2π, about 0.159.
   */
  val outerBsdf = new BRDF[Double] {
    override def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double =
      (if (lightDirection.z > 0) lightDirection.z else 1.0) / (2 * math.Pi)
  }

  /**
   * Direction-independent constant 0.25 / π, about 0.0796.
   */
  val middleBsdf = new BRDF[Double] {
    override def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double =
      0.25 / math.Pi
  }

  val innerBsdf = TestLambertBRDF

  /**
   * Each tabulation is timed and labelled by Stopwatch. The outer BSDF gets 128 as its first
   * count, where the other two get 20.
   */
  val tOuterBsdf: SHBrdf with SHBrdf.CosineTerm = Stopwatch(Some("Tabulating Outer BSDF")){TabulatedSHBrdf.withCosineTerm(outerBsdf, 128, 5)}
  val tInnerBsdf: SHBrdf with SHBrdf.CosineTerm = Stopwatch(Some("Tabulating Inner BSDF")){TabulatedSHBrdf.withCosineTerm(innerBsdf, 20, 5)}
  val tMiddleBsdf: SHBrdf with SHBrdf.CosineTerm = Stopwatch(Some("Tabulating Middle BSDF")){TabulatedSHBrdf.withCosineTerm(middleBsdf, 20, 5)}

  val environmentMapFile = new File(rootFolder + "env01.jpg")
  val environment = new CylindricalEnvironmentMap(PixelImageIO.read[RGB](environmentMapFile).get)

  val mshMesh = MSHMeshIO.read(new File(rootFolder + "reference/scans/00006_20080430_04384_neutral.msh.gz")).get
  val shape = mshMesh.triangleMesh
  /**
   * Per-vertex color averaged from the mesh's single texture color. The .get throws if the mesh
   * has none.
   */
  val color = SurfacePointProperty.averagedPointProperty(mshMesh.getSingleTextureColor.get)
  val triangulation = shape.triangulation
  val tangentSpace = TangentSpace.arbitrary(shape)
  val numBounces: Int = 3

  implicit val brdfInterpolator1 = new ConstantInterpolator[SHBrdf with SHBrdf.CosineTerm]

  val vertexCount: Int = shape.position.pointData.size

  // Outer layer is tinted by one color channel of the surface, the deeper layers use fixed BSDFs
  def bsdfSelector(id: Int, c: RGBA => Double): SHBrdf with SHBrdf.CosineTerm = {
    // Ids are split into three ranges of vertexCount each. With 1000 vertices, id 500 gets the
    // outer BSDF scaled by that vertex's channel value, 1500 gets the middle one and 2500 the
    // inner one.
    if (id < vertexCount) {
      tOuterBsdf.map(_ * c(color(PointId(id % vertexCount))))
    } else if (id < vertexCount * 2) {
      tMiddleBsdf
    } else {
      tInnerBsdf
    }
  }

  /**
   * These ids come from the single-layer triangulation, so every entry here takes the outer,
   * color-tinted branch. render passes the three properties to the shader.
   */
  val bsdfPointPropertyR = SurfacePointProperty(triangulation, triangulation.pointIds.map(p => bsdfSelector(p.id, _.r)))

  val bsdfPointPropertyG = SurfacePointProperty(triangulation, triangulation.pointIds.map(p => bsdfSelector(p.id, _.g)))

  val bsdfPointPropertyB = SurfacePointProperty(triangulation, triangulation.pointIds.map(p => bsdfSelector(p.id, _.b)))

  /**
   * Must stay below the vals it reads through generateSSSTransfer (vertexCount, color, the
   * tabulated BSDFs, tangentSpace, numBounces). Otherwise object initialisation would run the
   * simulation with them still unset.
   */
  val transfer: Tuple3[IndexedSeq[ObjectToSurfaceSpaceTransfer]] = generateSSSTransfer(shape)

  /**
   * Windowed SH projection of the +z direction, scaled by 3. Every channel then doubles it, so all
   * three lights are equal.
   */
  val bright = 3.0 * (denseVectorToSHVector(project(new Vector3D(0, 0, 1), 5)) windowed sincWindow)
  val lightSamples = SHProjectionSamples(400, 5)
  val lightR: DenseVector[Double] =  bright * 2.0
  val lightG: DenseVector[Double] = bright * 2.0
  val lightB: DenseVector[Double] = bright * 2.0

  /**
   * Written by keyPressed and read by render to choose one transfer entry per channel.
   */
  var index = 0
  override def render(w: Int, h: Int): PixelImage[RGBA] = {

    // Drag offsets are divided by 100 to get angles. A keyPressed step of π/2·100 thus becomes a
    // quarter turn.
    val rot = dragged2 / 100.0
    val rot2 = dragged1 / 100.0
    // Wheel position w gives scale 1.1^(-w): w = 2 gives about 0.83, w = -1 gives 1.1.
    val scale = math.pow(1.1, -mouseWheel * 1).toFloat

    val param = RenderParameter.default.copy(pose = Pose(scale, -Vector3D.unitZ*1000, 0, rot2.x, rot2.y)).fitToImageSize(w, h)

    // Built from the inverted pose transform, to express the light in the mesh's object frame. The
    // cube preview and skybox get the unrotated lR, lG, lB.
    val frameLightRotation: SHRotation = SHRotation(param.pose.transform.inverted)

    // Light rotation comes from dragged2, with its y and x components used as the first two
    // angles. The rotated coefficients are sinc-windowed again.
    val shRotation = SHRotation(rot.y, rot.x, 0)
    val lR = (denseVectorToSHVector(shRotation * lightR) windowed sincWindow)
    val lG = (denseVectorToSHVector(shRotation * lightG) windowed sincWindow)
    val lB = (denseVectorToSHVector(shRotation * lightB) windowed sincWindow)

    implicit val interpolator = RGBA.RGBAInterpolator
    // Combines the transfer entry at index, the object-frame lights, the per-channel BSDFs,
    // object-space view directions and tangents. asGouraud evaluates this per vertex and
    // interpolates across triangles.
    val pixelShader = UniversalSurfaceSpaceShader(
      transfer.mapRGB(_(index)),
      (frameLightRotation * lR, frameLightRotation * lG, frameLightRotation * lB),
      (bsdfPointPropertyR, bsdfPointPropertyG, bsdfPointPropertyB),
      objectSpaceView(shape, param.modelViewTransform),
      tangentSpace
    ).asGouraud(shape.triangulation)

    // Starts transparent black, then mesh, cube preview and skybox are drawn into it in that
    // order.
    val buffer = ZBuffer(w, h, RGBA.BlackTransparent)
    TriangleRenderer.renderMesh(shape, param.pointShader, pixelShader, buffer)

    CubeProjectionRenderer.inLowerRight(buffer)
      .render((lR, lG, lB))

    SkyboxRenderer.render(buffer, (lR, lG, lB), param)

    buffer.toImage
  }

  // Stacks numLayers copies of the mesh, each one scaled further towards the origin
  def generateSSSLayeredMesh(shape: TriangleMesh3D, numLayers: Int): TriangleMesh3D = {

    val vertexCount = shape.position.pointData.size
    val layerIndices = Range(0, numLayers)

    // Layer i is scaled by 1 − 0.1·i toward the origin, giving ratios 1.0, 0.9 and 0.8 for three
    // layers.
    val scalingParams = layerIndices.map(i => {
      val distance = (i * 8).toFloat
      val ratio = 1.0f - i * 0.1f
      (distance, ratio)
    })

    // Each layer's point ids are shifted by vertexCount·layer. With 1000 vertices, triangle
    // (4,5,6) in layer 2 becomes (2004,2005,2006), which is the range bsdfSelector maps to the
    // inner BSDF.
    val triangulation = TriangleList(
      layerIndices.flatMap(offset => {
        shape.triangulation.triangles.map(c => TriangleCell(
          PointId(c.ptId1.id + vertexCount * offset),
          PointId(c.ptId2.id + vertexCount * offset),
          PointId(c.ptId3.id + vertexCount * offset)
        ))
      })
    )

    // Positions are concatenated layer by layer, matching the id offsets. Point (10,0,0) lands at
    // (8,0,0) in layer 2.
    val positions = scalingParams.flatMap(s => {
      (shape.position.pointData, shape.vertexNormals.pointData).zipped.map((p, n) => {
        val displacementVec = p.toVector * s._2
        displacementVec.toPoint
      })
    })

    TriangleMesh3D(positions, triangulation)
  }

  def generateSSSTransfer(shape: TriangleMesh3D): Tuple3[IndexedSeq[ObjectToSurfaceSpaceTransfer]] = {
    // Squared to 400 samples for the occlusion data.
    val samplesCountSqrt = 20
    val vertexCount: Int = shape.position.pointData.size

    val layeredShape: TriangleMesh3D = generateSSSLayeredMesh(shape, 3)
    val tangentSpace: TangentSpace = Stopwatch(Some("Computing Tangents")) {
      TangentSpace.arbitrary(layeredShape)
    }

    val raycastData = Stopwatch(Some("Raycast Data")) {
      OcclusionInformation.forMesh(layeredShape, samplesCountSqrt * samplesCountSqrt)
    }

    // Same three-layer triangulation as the layered mesh. The properties below therefore cover all
    // 3·vertexCount ids and reach the middle and inner branches.
    val triangulation = TriangleList(
      Range(0, 3).flatMap { offset =>
        shape.triangulation.triangles.map(c => TriangleCell(
          PointId(c.ptId1.id + vertexCount * offset),
          PointId(c.ptId2.id + vertexCount * offset),
          PointId(c.ptId3.id + vertexCount * offset)
        ))
      }
    )

    val bsdfPointPropertyR = SurfacePointProperty(triangulation, triangulation.pointIds.map(p => bsdfSelector(p.id, _.r)))

    val bsdfPointPropertyG = SurfacePointProperty(triangulation, triangulation.pointIds.map(p => bsdfSelector(p.id, _.g)))

    val bsdfPointPropertyB = SurfacePointProperty(triangulation, triangulation.pointIds.map(p => bsdfSelector(p.id, _.b)))

    // The three simulators share geometry, occlusion data, bounces and tangents, and differ only
    // in the channel-tinted outer BSDF.
    val simulatorR = new UniversalPrtSimulator(layeredShape, raycastData, numBounces, 5, bsdfPointPropertyR, tangentSpace)
    val simulatorG = new UniversalPrtSimulator(layeredShape, raycastData, numBounces, 5, bsdfPointPropertyG, tangentSpace)
    val simulatorB = new UniversalPrtSimulator(layeredShape, raycastData, numBounces, 5, bsdfPointPropertyB, tangentSpace)

    val transferDataR = Stopwatch(Some("Simulate R")) {
      simulatorR.simulateAll
    }
    val transferDataG = Stopwatch(Some("Simulate G")) {
      simulatorG.simulateAll
    }
    val transferDataB = Stopwatch(Some("Simulate B")) {
      simulatorB.simulateAll
    }

    // Layer 0 occupies the first vertexCount entries, so take(vertexCount) keeps it. The
    // surface-space conversion qualifies tangentSpace with the object, because the local layered
    // tangentSpace shadows it.
    val transfer = (transferDataR, transferDataG, transferDataB)

    // Only the outer layer's vertices are kept for rendering
    transfer.mapRGB(_.map(t => Transfer(shape.triangulation, Transfer.toSurfacePointProperty(t).pointData.take(vertexCount))))
      .mapRGB(_.map(ObjectToSurfaceSpaceTransfer.forTangentSpace(_, PRTSubsurfaceScattering2.this.tangentSpace)))
  }

  override def keyPressed(e: KeyEvent) = {
    e.getKeyCode match {
      // Left and right shift dragged1.x by π/2·100, a quarter turn of rot2.x in render.
      case KeyEvent.VK_RIGHT =>
        dragged1 += Vector2D(math.Pi.toFloat / 2 * 100, 0)
      case KeyEvent.VK_LEFT =>
        dragged1 -= Vector2D(math.Pi.toFloat / 2 * 100, 0)
      case KeyEvent.VK_UP =>
        index += 1
      case KeyEvent.VK_DOWN =>
        index -= 1
      case _ =>
    }
    // Keeps index between 0 and numBounces, so 0 to 3 with three bounces. index selects one
    // entry from each transfer sequence in render.
    index = math.max(0, math.min(index, numBounces))
  }
}
