/*
 * Renders a face mesh under a spherical-harmonics light that the user can rotate, with light
 * transport precomputed on a copy of the mesh stacked into nested shells, so light can bounce
 * through inner layers before reaching the visible surface. At startup the object builds the
 * layered mesh and gives each layer its own SH BSDF per color channel. It then simulates transfer
 * per channel and cuts the result back to the outermost layer. render rotates the light and shades
 * the original mesh with those transfers; the space key switches which transfer entry is used.
 * Fields start up in the order they are declared, so later fields rely on earlier ones.
 */
package faces.apps.prt

import java.awt.event.KeyEvent
import javax.swing.JFrame

import breeze.linalg.{DenseVector, InjectNumericOps}
import faces.apps.prt.diagnostics.Stopwatch
import faces.apps.prt.mesh.MeshLoader
import faces.apps.prt.utils.ViewDirections
import faces.render.prt._
import faces.render.prt.numerics.SH
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import faces.render.prt.render.shaders.{Gouraud, UniversalSurfaceSpaceShader}
import faces.render.prt.render.utils.CubeProjectionRenderer
import faces.render.prt.transfersimulation._
import faces.render.prt.utils.TangentSpace
import scalismo.faces.color.{ColorBlender, RGBA}
import scalismo.faces.image.PixelImage
import scalismo.faces.io.msh.MSHMesh
import scalismo.faces.mesh.TextureMappedProperty
import scalismo.faces.render._
import scalismo.geometry._
import scalismo.mesh._

/**
  * Renders an object with multiple layers and illustrates subsurface scattering.
  */
object Demo4SubsurfaceScattering extends JFrame with ui.InteractiveApp {
  val rootFolder: String = "data/"
  val mshMesh: MSHMesh = MeshLoader.loadMesh(rootFolder + "reference/mean2012_l5.msh.gz").get
  val mesh: TriangleMesh3D = mshMesh.triangleMesh
  val shOrder: Int = 4
  val numBounces: Int = 2
  val numLayers: Int = 3
  val numRaycastSamples: Int = 20

  /**
   * Tangent space of the original mesh. It has to come before the transfer field, because
   * generateTransferData attaches it to the outer-layer transfers.
   */
  val tangentSpace: TangentSpace = TangentSpace.arbitrary(mesh)

  /**
   * Read directly by the outer-layer BSDF, so it must be set up before bsdfProperties.
   */
  val color: TextureMappedProperty[RGBA] = mshMesh.getSingleTextureColor(ColorBlender.point2DBlender, ColorBlender.fromColorSpace).get

  val layeredMesh: TriangleMesh3D = generateLayeredMesh(mesh, numLayers)

  val bsdfProperties: (MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]{val triangleCount: Int; val trianglesPerLayer: Int}, MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]{val triangleCount: Int; val trianglesPerLayer: Int}, MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]{val triangleCount: Int; val trianglesPerLayer: Int}) = {
    generateBSDFProperties(layeredMesh, numLayers, color)
  }
  /**
   * Holds one sequence of transfers per RGB channel, already cut down to the outer layer's
   * triangles and vertices.
   */
  val transfer: Tuple3[IndexedSeq[ObjectToSurfaceSpaceTransfer]] = {
    generateTransferData(layeredMesh, bsdfProperties)
  }

  /**
   * SH projection of the lobe max(v·z, 0)^5, taken with 1600 samples at shOrder. The result is
   * normalized and then doubled.
   */
  val light: DenseVector[Double] = 2.0 * SH.denseVectorToSHVector(SH.project(v => math.pow(math.max(v.dot(Vector3D.unitZ), 0.0), 5.0), SH.SHProjectionSamples(1600, shOrder))).normalized
  /**
   * Flipped by the space key. When false, render uses transfer entry 0; when true, entry 1.
   */
  var disableSSS: Boolean = false

  override def render(w: Int, h: Int): PixelImage[RGBA] = {
    // create the pixel shader with transfer with both albedo and PRT
    val renderParameters = this.defaultParams
    // object space light computation
    val lightWorld = SH.SHRotation(dragged2.y / 100, dragged2.x / 100, 0) * light
    // The shaded transfer is in object space, so the world light is rotated by the inverse pose.
    val lightObj = SH.SHRotation(renderParameters.pose.transform.inverted) * lightWorld

    val t = transfer.mapRGB(_(if(disableSSS) 1 else 0))

    val pixelShader = Gouraud.GouraudExtension[RGBA](UniversalSurfaceSpaceShader(
      t, lightObj, bsdfProperties, ViewDirections.objectSpaceView(mesh, renderParameters), tangentSpace
    )).asGouraud(mesh.triangulation)

    // render the image, together with the light
    val buffer: ZBuffer[RGBA] = new ZBuffer[RGBA](w, h, clearColor=RGBA.BlackTransparent)
    // Only the original single-layer mesh is drawn; the inner layers only affect shading through
    // the precomputed transfer.
    TriangleRenderer.renderMesh(mesh, renderParameters.pointShader, pixelShader, buffer)
    // Draws a preview of the world-space light into the lower-right corner of the same buffer.
    CubeProjectionRenderer.inLowerRight(buffer).render(lightWorld)
    buffer.toImage
  }

  /**
   * Layer i reuses the triangles with every vertex index shifted by i·N, where N is the point
   * count. With N = 1000, triangle (0,1,2) in layer 2 becomes (2000,2001,2002). Layer 0 keeps its
   * indices unchanged.
   */
  def generateLayeredMesh(shape: TriangleMesh3D, numLayers: Int): TriangleMesh3D = {
    val triangulation = IndexedSeq.tabulate(numLayers) { i =>
      val offset = shape.pointSet.numberOfPoints * i
      shape.triangulation.triangles.map(c => TriangleCell(c.ptId1 + offset, c.ptId2 + offset, c.ptId3 + offset))
    }

    val positionsWithNormals = (shape.position.pointData, shape.vertexNormals.pointData).zipped
    val positions = IndexedSeq.tabulate(numLayers) { i =>
      // Layer 0 has scale 1 and offset 0, so it matches the input mesh. Layer 2 is scaled by 0.8
      // about the origin and moved 10 units against the normals.
      val scale = 1.0 - 0.1 * i
      val offset = 5.0 * i
      positionsWithNormals.map { (p, n) =>
        (p.toVector * scale - n * offset).toPoint
      }
    }

    TriangleMesh3D(positions.flatten, TriangleList(triangulation.flatten.toIndexedSeq))
  }

  def generateBSDFProperties(layeredMesh: TriangleMesh3D, numLayers: Int, colorProperty: MeshSurfaceProperty[RGBA]): (MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]{val triangleCount: Int; val trianglesPerLayer: Int}, MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]{val triangleCount: Int; val trianglesPerLayer: Int}, MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]{val triangleCount: Int; val trianglesPerLayer: Int}) = {
    // bsdfs
    val innerBsdf = new scalismo.faces.render.BRDF[Double] {
      // Cosine-weighted diffuse lobe that is zero when the light comes from below the local
      // surface.
      override def apply(l: Vector[_3D], v: Vector[_3D]): Double = (l.z max 0) / math.Pi
    } // simple lambert
    // Constant 1/(4π) in every direction, so it scatters uniformly over the full sphere.
    val middleBsdf = new scalismo.faces.render.BRDF[Double] {
      override def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double = {
        1.0 / (4.0 * math.Pi)
      }
    } // isotropic
    val outerBsdf = new scalismo.faces.render.BRDF[Double] {
      // Uses l.z when the light is above the surface. Below it, the value is the constant 1/(2π).
      override def apply(lightDirection: Vector[_3D], viewDirection: Vector[_3D]): Double = {
        (if (lightDirection.z>0)  lightDirection.z else 1.0)  / (2.0 * math.Pi)
      }
    } // uplighting

    val tInnerBsdf = TabulatedSHBrdf.withCosineTerm(innerBsdf, 1, shOrder)
    val tOuterBsdf = TabulatedSHBrdf.withCosineTerm(outerBsdf, 1, shOrder)
    val tMiddleBsdf = TabulatedSHBrdf.withCosineTerm(middleBsdf, 1, shOrder)
    // bsdf properties

    def bsdfPropertyForColor(colorSelector: RGBA => Double) = {
      new MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm] {
        val triangleCount: Int = layeredMesh.triangulation.triangles.size
        // Since layers are stored in order, with 3 layers and T triangles each, ids below T are
        // the outer layer, ids T to 2T−1 the middle layer, and ids from 2T the inner layer.
        val trianglesPerLayer: Int = triangleCount / numLayers
        override def onSurface(triangleId: TriangleId, bcc: BarycentricCoordinates): SHBrdf with SHBrdf.CosineTerm = {
          // Only the outer layer is tinted by the selected color channel. The texture lookup works
          // because layer-0 triangle ids match the original mesh.
          if (triangleId.id < trianglesPerLayer) tOuterBsdf.map(_ *colorSelector(color(triangleId, bcc)))
          else if (triangleId.id < triangleCount - trianglesPerLayer) tMiddleBsdf
          else tInnerBsdf
        }
        override def triangulation: TriangleList = layeredMesh.triangulation
      }
    }

    (
      bsdfPropertyForColor(_.r),
      bsdfPropertyForColor(_.g),
      bsdfPropertyForColor(_.b)
      )
  }

  def generateTransferData(layeredMesh: TriangleMesh3D, bsdfs: RGBTuple[MeshSurfaceProperty[SHBrdf with SHBrdf.CosineTerm]]): Tuple3[IndexedSeq[ObjectToSurfaceSpaceTransfer]] = {
    val tangentSpace = Stopwatch(Some("Computing Tangents")){ TangentSpace.arbitrary(layeredMesh) }
    // 20 × 20 = 400 occlusion samples per point.
    val raycastData = Stopwatch(Some("Raycast Data")){ OcclusionInformation.forMesh(layeredMesh, numRaycastSamples*numRaycastSamples) }

    val simulators = bsdfs.mapRGB { bsdf =>
      new UniversalPrtSimulator(layeredMesh, raycastData, numBounces, shOrder, bsdf, tangentSpace)
    }

    val transferData = simulators.mapRGB { simulator =>
      Stopwatch(Some("Simulating Color Channel")) {
        simulator.simulateAll
      }
    }

    // Assumes every layer has the same number of triangles and vertices, which generateLayeredMesh
    // provides.
    val trianglesPerLayer = layeredMesh.triangulation.triangles.size / numLayers
    val verticesPerLayer = layeredMesh.pointSet.numberOfPoints / numLayers

    // The first block of triangles is the outer layer, which uses the original vertex indices, so
    // keeping the first vertices of each transfer stays consistent with it.
    val triangulation = TriangleList(layeredMesh.triangulation.triangles.take(trianglesPerLayer))

    transferData.mapRGB { t =>
      // The demo's original-mesh tangent space is used here rather than the layered one, since the
      // trimmed transfer covers only the original vertices.
      t.map { t =>
        ObjectToSurfaceSpaceTransfer.forTangentSpace(
          Transfer(triangulation, Transfer.toSurfacePointProperty(t).pointData.take(verticesPerLayer)),
          Demo4SubsurfaceScattering.this.tangentSpace
        )
      }
    }
  }

  override def keyPressed(e: KeyEvent): Unit = {
    // react to key down events
    e.getKeyCode match {
      case KeyEvent.VK_SPACE => disableSSS = !disableSSS
      case _ =>
    }
  }
}
