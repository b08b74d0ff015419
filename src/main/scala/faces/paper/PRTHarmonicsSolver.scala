package faces.paper

import breeze.linalg.{DenseMatrix, DenseVector, pinv}
import faces.render.prt.utils.Interpolators.DenseVectorInterpolator
import scalismo.mesh.SurfacePointProperty
import faces.render.prt.utils.Interpolators._
import scalismo.geometry._

object PRTHarmonicsSolver {

  def apply(transfer: SurfacePointProperty[DenseMatrix[Double]], shCoefficientsAllEffectsInOne : DenseVector[Double]): DenseVector[Double]= {
    val l = transfer.mapPoints { T =>
      //is this the correct way? we should maybe multiply each normal direction with the invers of the transfer and then apply the SH on the point..
      val Tinv = pinv(T)

      // The shCoefficientsAllEffectsInOne length must equal each T's row count.
      Tinv * shCoefficientsAllEffectsInOne
    }
    //compute mean of the resulting harmonics
    val vectors = l.pointData.toArray.toIndexedSeq
    // reduce throws on a transfer with no points; with points, the summed vector is then divided
    // by the point count.
    vectors.reduce((a, b) => a + b) / vectors.length.toDouble
  }

}
