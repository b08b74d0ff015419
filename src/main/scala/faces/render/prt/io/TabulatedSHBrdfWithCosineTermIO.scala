/*
 * Loads and stores a tabulated SH BRDF that must include the cosine term, delegating the bytes to
 * the implicit TabulatedSHBrdf codec.
 */
package faces.render.prt.io

import faces.render.prt.render.brdf.{SHBrdf, TabulatedSHBrdf}

import java.io.{DataInputStream, DataOutputStream}

// IO implementation to store and load BRDFs with cosine term (SH coefficients)
object TabulatedSHBrdfWithCosineTermIO extends IOImplementation[TabulatedSHBrdf with SHBrdf.CosineTerm] {
  override def read(stream: DataInputStream): TabulatedSHBrdf with SHBrdf.CosineTerm = {
    val tabulatedBrdf = stream.readObject[TabulatedSHBrdf]
    require(tabulatedBrdf.includesCosineTerm,"The loaded BRDF does not include the cosine term.")
    // The cast only adds the CosineTerm marker type; the require above is what makes the flag
    // match it.
    tabulatedBrdf.asInstanceOf[TabulatedSHBrdf with SHBrdf.CosineTerm]
  }
  override def write(stream: DataOutputStream, data: TabulatedSHBrdf with SHBrdf.CosineTerm): Unit = {
    stream.writeObject[TabulatedSHBrdf](data)
  }
}
