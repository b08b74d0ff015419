/*
 * Builds a linear transfer model from six training coefficient sets and saves it, both to a
 * temporary folder and under a bare file name. It then reads the first file back. The loaded model
 * must give the written model's transfer for the same coefficients within 1e-5, and must differ by
 * more than 1e-3 for other coefficients, so the comparison is shown to discriminate.
 */
package faces.paper.model

import java.io.File
import java.nio.file.Files

import breeze.linalg.DenseVector
import faces.paper.TinyFaceModel
import faces.render.prt.transfermodelling.RenderingModel
import faces.render.prt.transfermodelling.transfermodels.linearmodel2017.{CoefficientSelector, LinearTransferModel}
import org.junit.Assert.assertTrue
import org.junit.Test

class LinearTransferModelIOTest {

  @Test def writtenModelReadsBackWithTheSameTransfer(): Unit = {
    val dir = Files.createTempDirectory("ltm").toFile
    val momo = TinyFaceModel.momo
    val technique = DefaultRenderingModel.technique(profiled = false, cached = false)
    val parameterModel = DefaultRenderingModel.defaultParameterModel(technique)
    val z = momo.zeroCoefficients
    def coeffs(s0: Double, s1: Double, e: Double) = z.copy(shape = DenseVector(s0, s1), expression = DenseVector(e))
    // The four corners (±2, ±2) carry an expression of s0·s1/2 = ±2. The two extra samples vary
    // the expression alone, which makes six training sets in all.
    val training = (for (s0 <- Seq(-2.0, 2.0); s1 <- Seq(-2.0, 2.0)) yield coeffs(s0, s1, s0 * s1 / 2)) ++ Seq(coeffs(0, 0, 2), coeffs(0, 0, -2))
    val ltm = LinearTransferModel.buildModel(technique, parameterModel, momo, training, CoefficientSelector.RangeSelector(2, 0, 1, affineBias = true))
    val file = new File(dir, "transfer.h5")
    LinearTransferModelIO.saveTransferModel(ltm, file).get
    // a bare file name is saved into the working folder
    val bare = new File(s"ltm-${System.nanoTime}.h5")
    try LinearTransferModelIO.saveTransferModel(ltm, bare).get finally bare.delete()
    val loaded = LinearTransferModelIO.readTransferModel(file).get

    def transfer(model: LinearTransferModel, c: scalismo.faces.momo.MoMoCoefficients) =
      // Each model is wrapped in the same technique and parameter model, so the two transfers
      // differ only by the transfer model.
      RenderingModel(technique).withTransferModel(model).withParameterModel(parameterModel).toModel.getTransfer(momo, c).broadcastToRGB
    val c = coeffs(1.0, -0.5, 0.7)
    val written = transfer(ltm, c)
    assertTrue(Validation.compareTransfer(transfer(loaded, c), written) < 1e-5)
    // The transfer at other coefficients must differ, or the check above would pass for any model.
    assertTrue(Validation.compareTransfer(transfer(loaded, coeffs(-1.5, 1.0, -1.0)), written) > 1e-3)
  }
}
