/*
 * Checks how per-vertex shading responds as the first expression coefficient is varied, using both
 * a learned linear transfer model and exact transfer simulation. main renders a face with three
 * vertices marked as circles. It then calls variationAtVerices once per renderer. Each call sweeps
 * the coefficient, samples grey intensity and the top-left transfer entry at those vertices, and
 * writes two PNG line plots. All images go to the directory held in out.
 */
package faces.paper.figures.old

import java.io.File

import breeze.linalg.DenseMatrix
import faces.paper.model.{LinearTransferModelIO, DefaultRenderingModel}
import faces.paper.{ParameterUtils, VisUtils}
import faces.render.prt.parametricrendering.techniques.parameters.LambertParameters
import faces.render.prt.parametricrendering.{PrtRenderParameter, ParametricPrtMoMoRenderer}
import faces.render.prt.transfersimulation.Transfer
import org.sameersingh.scalaplot.{MemXYSeries, XYData}
import scalismo.common.PointId
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.color.RGBA
import scalismo.faces.image.{BufferedImageConverter, PixelImage}
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.MoMo
import scalismo.faces.parameters._
import scalismo.mesh.{BarycentricCoordinates, TriangleId}
import scalismo.faces.render._
import org.sameersingh.scalaplot.Implicits._
import scalismo.geometry.{Point, Vector, _3D}

/**
 * Visualisation of how intensity and transfer at selected vertices change when varying the first expression component
 */
object LinearityAssumption {

  val out = "/home/jdoe/DriveBox/DriveBox/PhD/paper/prt/images/differenceLocalGlobalIllumination/"

  def main(args: Array[String]) {

    val level = "l5"
    val modelType = "bfm"

    scalismo.initialize()

    val model = MoMoIO.read(new File(s"/export/faces/model/model2015.1/model/model2015-1_${level}_${modelType}_rms.h5")).get

    // The plot labels in variationAtVerices assume this order: index 0 is drawn as Cheek, 1 as
    // Nasolabial fold and 2 as Lip.
    val idsToMeasureAt = IndexedSeq(PointId(212), PointId(316), PointId(550))

    // fully simulated model
    val simulatorFull = DefaultRenderingModel.withExactTransfer(model, cached = false)

    val linearTransferModelFile = "fit/models/transfer_l5_bfm_nTraining_216_shOrder_3.h5"
    val linearTransferModel = LinearTransferModelIO.readTransferModel(new File(linearTransferModelFile)).get
    val simulatorApprox = DefaultRenderingModel.withLinearTransferModel(model, linearTransferModel)

    val param = RenderParameter.defaultSquare.withEnvironmentMap(SphericalHarmonicsLight.ambientWhite)
    // Fixes the model at 7, 7 and 5 coefficients; every entry keeps its default value except the
    // one varied below.
    val coeffs = param.momo.withNumberOfCoefficients(7,7,5).coefficients
    // Sets expression component 0 to -1.5 so the marked points are shown on a visibly deformed
    // face rather than the mean.
    val interestingCoeff = VaryPC.changePCExpression(0, -1.5, coeffs)
    val visualisationMesh = model.instance(interestingCoeff)
    // The base shading comes from the exact-transfer renderer with a fixed light intensity, so the
    // marker image does not depend on the linear approximation.
    val simulatorForVis = simulatorFull.renderModel.getRenderer(interestingCoeff, visualisationMesh).createPixelShader(param, PrtRenderParameter.default.withLightIntensityFix)

    val idVisualisation = visualizePointIds(idsToMeasureAt, visualisationMesh,
      (v,c) => VisUtils.shadeCircle(v,c),
      simulatorForVis)
    PixelImageIO.write(idVisualisation, new File(out, s"linearityAssumption_selectedPoints.png"), BufferedImageConverter.ConverterRGBA)

    // Both runs pass the same y-range of 0.45 to 0.75, so their charts share an axis and can be
    // compared directly.
    variationAtVerices(idsToMeasureAt, simulatorApprox, model, s"approximatedTransfer", Some(0.45, 0.75))
    variationAtVerices(idsToMeasureAt, simulatorFull, model, s"fullySimulatedTransfer", Some(0.45, 0.75))

  }


  def visualizePointIds(ids: IndexedSeq[PointId], mesh: VertexColorMesh3D, functionOfDistanceToPoint: (Vector[_3D], RGBA) => RGBA, baseShader: PixelShader[RGBA]) : PixelImage[RGBA] = {

    val param = RenderParameter.defaultSquare
    val property = new PixelShader[RGBA] {

      // Projected once when the shader is created, not per pixel, because the marked vertices do
      // not move within one rendering.
      val screenPoints = ids.map { id => param.renderTransform(mesh.shape.position.atPoint(id)) }
      def apply(triangleId: TriangleId, worldBCC: BarycentricCoordinates, screenCoordinates: Point[_3D]): RGBA = {
        val curpt = param.renderTransform(mesh.shape.position(triangleId,worldBCC))
        val distances = screenPoints.map{ screenPt => curpt - screenPt }
        // Picks the offset to the nearest marked point, so each pixel's circle shading is decided
        // by its closest vertex alone.
        val minDistance = distances.minBy{ f => f.norm }
        functionOfDistanceToPoint(minDistance, baseShader.apply(triangleId,worldBCC,screenCoordinates))
      }
    }

    // Pixels not covered by the mesh stay transparent black.
    val buffer = new ZBuffer[RGBA](param.imageSize.width, param.imageSize.height, RGBA.BlackTransparent)
    TriangleRenderer.renderMesh(mesh.shape, param.pointShader, property, buffer)
    buffer.toImage
  }

  /** Plots the intensity and the first transfer matrix entry at the given points while varying the first expression component.
   *
   * @return the output of the transfer plot
   */
  def variationAtVerices(ids: IndexedSeq[PointId], simulator: ParametricPrtMoMoRenderer[LambertParameters, Unit], model: MoMo, simulatorName: String, yrange: Option[(Double, Double)]) : String = {

    new scala.util.Random(1024)
    val parameter = RenderParameter.defaultSquare.withEnvironmentMap(SphericalHarmonicsLight.ambientWhite)
    val instanceCoeffs = parameter.momo.withNumberOfCoefficients(7,7,5).coefficients
    ParameterUtils.makeDefaultParam(parameter, instanceCoeffs)

    // Sweeps v over -2.0, -1.5, …, 2.0, which is nine samples; each yields a tuple of the value,
    // grey intensities and transfer matrices, both in the order of ids.
    val data = for(v <- (-2.0).to(2.0).by(0.5)) yield {

      // compute the following variables for each parameter value
      val varied = VaryPC.changePCExpression(0, v, instanceCoeffs)
      val variedParam = ParameterUtils.insertCoeff(parameter, varied)
      val mesh = model.instance(varied).shape
      // Interpolation lets the image be read at the non-integer screen coordinates of a projected
      // vertex.
      val rendering = simulator.renderImage(variedParam).interpolate(RGBA.RGBAOperations)
      val shadow = simulator.renderModel.getTransfer(simulator.model, varied).projectToGrey

      // Uses the varied mesh and parameters, so the sample follows the vertex as the expression
      // moves it.
      def vertexInImage(p: PointId): Point[_3D] = {
        val p3d = mesh.position.atPoint(p)
        variedParam.renderTransform(p3d)
      }

      val colorsOfPoints = ids.map { id =>
        val p2d = vertexInImage(id)
        rendering(p2d.x, p2d.y).gray
      }

      val transferOfPoints = ids.map { id =>
        // Gives the grey-projected transfer matrix stored for that vertex.
        Transfer.toSurfacePointProperty(shadow).atPoint(id)
      }

      (v, colorsOfPoints, transferOfPoints)
    }

    // Only the top-left transfer entry is plotted; the rest of each matrix is ignored.
    def select(m: DenseMatrix[Double]) = m(0,0)

    // Each series pairs a swept value with the intensity at one vertex, for example (-2.0,
    // intensity at ids(2)) for Lip.
    def plotIntensityValues(): String = {
      val xyDataLippe = data.map(f => (f._1, f._2(2)))
      val xyDataNaso = data.map(f => (f._1, f._2(1)))
      val xyDataWange = data.map(f => (f._1, f._2(0)))

      val lippe = new MemXYSeries(xyDataLippe, "Lip")
      val xyData = new XYData(lippe)
      xyData += new MemXYSeries(xyDataNaso, "Nasolabial fold")
      xyData += new MemXYSeries(xyDataWange, "Cheek")
      output(PNG(s"$out", s"linearityOfExpr1_intensity_${simulatorName}"), xyChart(xyData, "Intensity values by changing the 1. Expression Component", x = Axis(label = "parameter"), y= Axis(label = "intensity", range = yrange), showLegend = true))
    }
    def plotTransferValues(): String = {
      val xyDataLippe = data.map(f => (f._1, select(f._3(2))))
      val xyDataNaso = data.map(f => (f._1, select(f._3(1))))
      val xyDataWange = data.map(f => (f._1, select(f._3(0))))

      val lippe = new MemXYSeries(xyDataLippe, "Lip")
      val xyData = new XYData(lippe)
      xyData += new MemXYSeries(xyDataNaso, "Nasolabial fold")
      xyData += new MemXYSeries(xyDataWange, "Cheek")
      output(PNG(s"$out", s"linearityOfExpr1_transfer_${simulatorName}"), xyChart(xyData, "First Transfer Matrix Entry Change by changing the 1. Expression Component", x = Axis(label = "parameter"), y= Axis(label = "intensity", range = yrange), showLegend = true))
    }

    // The intensity plot's return value is discarded; the method returns what the transfer plot
    // produces, since that is the last expression.
    plotIntensityValues()
    plotTransferValues()

  }

}
