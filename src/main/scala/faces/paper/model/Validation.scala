package faces.paper.model

import java.io.File

import faces.paper.figures.old.{FixedMeshRenderer, GnuplotHeatmap, ImageComparison, MatrixData, VaryPC}
import faces.render.prt.{TupleRGB, tupleToGreyOrRGB}
import faces.render.prt.transfermodelling.RenderingModel
import faces.render.prt.transfersimulation.Transfer
import scalismo.faces.color.RGBA
import scalismo.faces.deluminate.SphericalHarmonicsOptimizer
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.io.PixelImageIO
import scalismo.faces.mesh.{MeshSurfaceSampling, VertexColorMesh3D}
import scalismo.faces.momo.{MoMo, MoMoCoefficients}
import scalismo.faces.parameters.{ParametricRenderer, RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.render.TriangleRenderer
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.mesh.TriangleMesh3D
import scalismo.numerics.ValueInterpolator
import scalismo.utils.Random

object Validation {
  /**
    * Validation of the transfer function approximation method with respect to
    *  - 1. approximation error (compare to ground truth simulation, image difference + difference plot)
    *  - 2. motivation Shadows (compare image difference)
    *
    * @param model            Statistical face model employed for validation
    * @param validationShape  Shape instance on which model is validated
    * @param exactModel       PRT transfer function model: exact ground truth simulation
    * @param approxModel      PRT transfer function model: approximated transfer
    * @param out              Output prefix
    * @return                 Transfer approximation error, image difference ground truth to approximation, image difference ground truth to no shadows setting
    */
  def validate(model: MoMo, validationShape: MoMoCoefficients, exactModel: RenderingModel[_, _], approxModel: RenderingModel[_, _], out: String)(implicit rnd: Random): (Double, Double, Double) = {
    val mesh = model.instance(validationShape)
    // Broadcasting gives both transfers the RGB form that compareTransfer expects.
    val transferGT = exactModel.getTransfer(model, validationShape).broadcastToRGB
    val transferModelBased = approxModel.getTransfer(model, validationShape).broadcastToRGB
    val renderParameters = RenderParameter.defaultSquare.withEnvironmentMap(SphericalHarmonicsLight.frontal)

    println("visualizing...")
    val (rendGT, rendApprox, rendNoShadow) = visualizeApproximationError(
      approxModel.getParametricMoMoRenderer(model), exactModel.getParametricMoMoRenderer(model),
      mesh, renderParameters, out + "modelScanValidation")

    println("comparing...")
    val d = compareTransfer(tupleToGreyOrRGB(transferModelBased), tupleToGreyOrRGB(transferGT))

    println("comparing images...")
    (d, ImageComparison.evaluatePairPerVisiblePixel(rendGT, rendApprox), ImageComparison.evaluatePairPerVisiblePixel(rendGT, rendNoShadow))
  }

  def createValidationShape(d: Int, v: Double, baseInstance: MoMoCoefficients) = {
    VaryPC.changePCShape(d, v, baseInstance)
  }

  def compareTransfer(p: TupleRGB[Transfer], q: TupleRGB[Transfer]): Double = {
    // mean absolute difference of all transfer matrix entries over the points
    def compareSingle(a: Transfer, b: Transfer) = {
      // Points are paired by index, so both transfers must list the same surface points in the
      // same order.
      val pointsA = Transfer.toSurfacePointProperty(a).pointData
      val pointsB = Transfer.toSurfacePointProperty(b).pointData
      pointsA
        .zip(pointsB)
        .map{case (a, b) => a - b}
        .map(_.map(x => Math.abs(x)))
        .map(_.toArray.sum)
        .sum / (Transfer.toSurfacePointProperty(a).pointData.size)
    }

    // Each colour channel gives its own per-point mean, and the three are added, so the result is
    // up to three times a single channel's error.
    p.rgb.productIterator.toSeq
      .zip(q.rgb.productIterator.toSeq)
      .collect{ case (a: Transfer, b: Transfer) => compareSingle(a, b)}
      .sum
  }

  def renderMatrixProperty(transfer: TupleRGB[Transfer], mesh: TriangleMesh3D, param: RenderParameter, row: Int, col: Int): PixelImage[Double] = {
    TriangleRenderer.renderPropertyImage(mesh, param.pointShader,
      Transfer.toSurfacePointProperty(transfer.r)
        .mapPoints(_(row, col))(ValueInterpolator.doubleInterpolator),
      param.imageSize.width, param.imageSize.height).map(p => Math.abs(p.getOrElse(0.0)))
  }

  /**
    * Renders ground truth transfer simulation, approximated transfer function, and without shadows,
    * creates a difference plot of the RGB difference magnitude
    *
    * @param transferModelBased approximated PRT transfer model
    * @param transferGT ground truth simulated PRT transfer model
    * @param mesh           3D face instance on which PRT transfer is computed
    * @param renderParameters Rendering parameters for comparing different models ( including env map)
    * @param pathPrefix       Prefix for PNG output
    * @return Ground truth image, approx image, no shadows image
    */
  def visualizeApproximationError(transferModelBased: MoMoRenderer, transferGT: MoMoRenderer, mesh: VertexColorMesh3D, renderParameters: RenderParameter, pathPrefix: String)(implicit rnd: Random): (PixelImage[RGBA], PixelImage[RGBA], PixelImage[RGBA]) = {
    println("rendering with transfer...")

    val renderingApprox = transferModelBased.renderImage(renderParameters)
    val renderingGT = transferGT.renderImage(renderParameters)
    // The gets make a failed write of either image throw.
    PixelImageIO.write(renderingApprox, new File(pathPrefix + "RenderingApproximated.png"), BufferedImageConverter.ConverterRGBA).get
    PixelImageIO.write(renderingGT, new File(pathPrefix + "RenderingGT.png"), BufferedImageConverter.ConverterRGBA).get
    val diffRGBNorm = renderingGT.zip(renderingApprox).map {
      case (a, b) =>
        // Alpha above zero marks pixels the face covers in the ground truth; background pixels
        // become None so they stay out of the difference plot.
        if (a.a > 0) Some((a.toRGB - b.toRGB).norm)
        else None
    }

    // The prefix must contain a directory part, since its parent names the plot's output folder
    // and its file name starts the plot's name.
    val prefixFn = new File(pathPrefix)
    // The colour scale is fixed to 0.0–0.1, so differences above 0.1 all show at the top colour
    // and plots from different runs stay comparable.
    val differencePlot = new GnuplotHeatmap(MatrixData(diffRGBNorm), (0.0, diffRGBNorm.width), (0.0, diffRGBNorm.height), (0.0, 0.1),
      new File(prefixFn.getParent), prefixFn.getName + "difference_RGB_magnitude.png", "RGB Magnitude")
    differencePlot.plot()

    println("rendering no shadows...")
    // estimate illumination to match GT
    val localRenderer = FixedMeshRenderer(mesh)
    // The light is fitted to the ground truth image, so the no-shadow rendering differs from it
    // mainly by the missing shadowing.
    val opt = SphericalHarmonicsOptimizer(localRenderer, renderingGT)
    // Fits the light on 10000 surface points sampled uniformly, not on every vertex.
    val sampler = (mesh: TriangleMesh3D) => MeshSurfaceSampling.sampleUniformlyOnSurface(10000)(mesh)
    val estimatedLight = opt.optimize(renderParameters, sampler)

    val renderingNoShadows = ParametricRenderer.renderParameterVertexColorMesh(renderParameters.withEnvironmentMap(estimatedLight), mesh, RGBA.BlackTransparent)

    println("done.")
    (renderingGT, renderingApprox, renderingNoShadows)
  }

}
