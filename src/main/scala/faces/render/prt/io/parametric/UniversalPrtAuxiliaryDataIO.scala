/*
 * Saves and restores the auxiliary data for universal PRT rendering: a triangulation, per-point
 * tangent-space matrices and an optional tabulated SH BRDF. write emits a header, the
 * triangulation, the matrices, then a boolean flag, followed by the BRDF table only when it can be
 * stored. read consumes the same sequence and checks the header first. It rebuilds the BRDF
 * provider from a stored table when the table's shape suits the provider named in the parameters,
 * and otherwise recomputes the BRDF from those parameters.
 */
package faces.render.prt.io.parametric

import java.io._

import breeze.linalg.DenseMatrix
import faces.render.prt.io._
import faces.render.prt.parametricrendering.decorators.PersistentCaching.AuxiliaryDataIO
import faces.render.prt.parametricrendering.techniques.data.UniversalPrtAuxiliaryData
import faces.render.prt.parametricrendering.techniques.parameters.UniversalPrtParameters
import faces.render.prt.parametricrendering.techniques.parameters.UniversalPrtParameters.MeshSurfaceSHBrdfProvider
import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}
import faces.render.prt.{GreyOrRGB, Monochrome, RGBTuple, tupleToGreyOrRGB}
import faces.render.prt.render.brdf.SHBrdf.CosineTerm
import faces.render.prt.utils.TangentSpace
import scalismo.mesh.{BarycentricCoordinates, TriangleList}

object UniversalPrtAuxiliaryDataIO extends AuxiliaryDataIO[UniversalPrtParameters, UniversalPrtAuxiliaryData] {

  private val header = Header("ParametricPrt:UniversalAux", 1)

  private val formatName = "ParametricPrt:UniversalAux"

  override def getAuxDataIO(parameters: UniversalPrtParameters) = new IOImplementation[UniversalPrtAuxiliaryData] {
    import GreyOrRGBIO.get

    override def read(stream: DataInputStream): UniversalPrtAuxiliaryData = {
      // Fails before any payload is read if the stored header does not match this format.
      header.requireCompatible(stream.readObject[Header](headerIO), formatName)

      val triangulation = stream.readObject[TriangleList](triangulationIO)
      val tangentSpace = stream.readObject[IndexedSeq[DenseMatrix[Double]]](IndexedSeqIO.get(denseMatrixDoubleIO))
      val tangentSpaceProperty = TangentSpace(triangulation, tangentSpace)

      // The flag written by write says whether a tabulated BRDF follows; the two must stay in
      // step.
      val tabulatedSHBrdf: Option[GreyOrRGB[TabulatedSHBrdf with CosineTerm]] = if (stream.readBoolean()) {
        Some(stream.readObject[GreyOrRGB[TabulatedSHBrdf with CosineTerm]](get(tabulatedSHBrdfWithCosineTermIO)))
      } else {
        None
      }

      // With no stored table, the BRDF is computed from the parameters.
      if (tabulatedSHBrdf.isEmpty) return UniversalPrtAuxiliaryData(tangentSpaceProperty, parameters.brdf.apply(parameters))

      (parameters.brdf, tabulatedSHBrdf.get) match {
        // A colored provider pairs with a single-channel table and a constant provider with a
        // three-channel tuple; any other pairing falls to the default case.
        case (MeshSurfaceSHBrdfProvider.ColoredBrdf(color, _, _, _), Monochrome(shBrdf: CosineTerm)) => UniversalPrtAuxiliaryData(tangentSpaceProperty, MeshSurfaceSHBrdfProvider.ColoredSHBrdf(color, shBrdf)(parameters))
        case (_: MeshSurfaceSHBrdfProvider.ConstantBrdf, RGBTuple((r: CosineTerm, g: CosineTerm, b: CosineTerm))) => UniversalPrtAuxiliaryData(tangentSpaceProperty, MeshSurfaceSHBrdfProvider.ConstantSHBrdf(tupleToGreyOrRGB((r, g, b)))(parameters))
        case _ => { // unsupported combination: print it and recompute the BRDF from the parameters
          println(parameters.brdf)
          println(tabulatedSHBrdf.get.getClass.getName)
          UniversalPrtAuxiliaryData(tangentSpaceProperty, parameters.brdf.apply(parameters))
        }
      }
    }

    override def write(stream: DataOutputStream, data: UniversalPrtAuxiliaryData): Unit = {
      stream.writeObject(header)(headerIO)

      stream.writeObject(data.tangentSpace.triangulation)(triangulationIO)
      stream.writeObject(data.tangentSpace.pointData)(IndexedSeqIO.get(denseMatrixDoubleIO))

      // Takes the BRDF at the center of triangle 0 as the one to persist.
      var brdf: GreyOrRGB[SHBrdf] = data.brdf.mapChannels(_.onSurface(0, BarycentricCoordinates.center))
      // Peels one mapped layer per pass while every channel is still mapped; a BRDF wrapped twice
      // takes two passes.
      while (brdf.forAllChannels(_.isInstanceOf[SHBrdf.MappedSHBrdf])) {
        brdf = brdf.mapChannels(_.asInstanceOf[SHBrdf.MappedSHBrdf].original)
      }
      val isTabulatedBrdf = brdf.forAllChannels(_.isInstanceOf[TabulatedSHBrdf with CosineTerm])

      // Only colored or constant providers whose unwrapped channels are all tabulated store the
      // table; all others write only false, so read recomputes.
      parameters.brdf match {
        case _: MeshSurfaceSHBrdfProvider.ColoredBrdf if isTabulatedBrdf =>
          stream.writeBoolean(true)
          stream.writeObject(brdf.mapChannels(_.asInstanceOf[TabulatedSHBrdf with CosineTerm]))(get(tabulatedSHBrdfWithCosineTermIO))
        case _: MeshSurfaceSHBrdfProvider.ConstantBrdf if isTabulatedBrdf =>
          stream.writeBoolean(true)
          stream.writeObject(brdf.mapChannels(_.asInstanceOf[TabulatedSHBrdf with CosineTerm]))(get(tabulatedSHBrdfWithCosineTermIO))
        case _ => stream.writeBoolean(false)
      }

    }
  }
}
