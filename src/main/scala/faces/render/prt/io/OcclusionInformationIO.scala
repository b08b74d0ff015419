/*
 * Reads and writes OcclusionInformation in a fixed binary layout. The layout is a UTF magic string
 * and an Int version, which read checks before anything else, then the sample count and each
 * sample direction as three doubles, then the point count and, for every point, one compact entry
 * per sample direction. Write works from the buffered form so that the directions and per-point
 * intersections can be walked by index.
 */
package faces.render.prt.io

import java.io.{DataInputStream, DataOutputStream}

import faces.render.prt.numerics.VectorsOnUnitSphere
import faces.render.prt.transfersimulation.OcclusionInformation

import scala.collection.mutable
import scalismo.geometry.Vector
import scalismo.mesh.TriangleId

object OcclusionInformationIO extends IOImplementation[OcclusionInformation] {
  private val magicNumber = "OcclusionInfo"
  private val version = 1

  override def read(stream: DataInputStream): OcclusionInformation = {
    // These locals shadow the fields, which is why the checks below use this.magicNumber and
    // this.version.
    val magicNumber = stream.readUTF()
    val version = stream.readInt()

    require(magicNumber == this.magicNumber, "Incorrect occlusion data format.")
    require(version == this.version, "Incorrect occlusion data format version.")

    val sampleCount = stream.readInt()
    val samples = mutable.ArrayBuffer.fill(sampleCount) {
      val x = stream.readDouble()
      val y = stream.readDouble()
      val z = stream.readDouble()
      Vector(x, y, z)
    }

    val vertexCount = stream.readInt()
    val raycastData = mutable.ArrayBuffer.fill(vertexCount) {
      // Each point must hold exactly sampleCount entries, because no per-point length is stored in
      // the stream.
      mutable.ArrayBuffer.fill(sampleCount) {
        // triangle ids are stored in 3 bytes; a negative first byte marks a missing intersection
        val t3 = stream.readByte()
        if (t3 >= 0) {
          val t2 = stream.readByte()
          val t1 = stream.readByte()
          // A hit takes 7 bytes: 3 id bytes, high byte first, then a float distance. For example,
          // bytes 0x01, 0x11, 0x70 give id 0x011170 = 70000.
          val id = ((t3 & 0xff) << 16) | ((t2 & 0xff) << 8) | (t1 & 0xff)
          val t = stream.readFloat()

          Some((TriangleId(id), t.toDouble))
        } else None
      }
    }

    OcclusionInformation(VectorsOnUnitSphere(samples), raycastData)
  }

  override def write(stream: DataOutputStream, data: OcclusionInformation) {
    stream.writeUTF(magicNumber)
    stream.writeInt(version)

    val buffered = data.buffered

    stream.writeInt(buffered.raycastDirections.size)
    for (sample <- buffered.raycastDirections.directions) {
      stream.writeDouble(sample.x)
      stream.writeDouble(sample.y)
      stream.writeDouble(sample.z)
    }

    stream.writeInt(buffered.numberOfPoints)
    for (i <- 0 until buffered.numberOfPoints) {
      for (intersection <- buffered.atPoint(i)) {
        intersection match {
          case Some((TriangleId(triangle), distance)) =>
            // The shifts split the id into its high, middle and low bytes, which are written high
            // first to match read.
            val t2 = triangle >> 8
            val t3 = triangle >> 16

            stream.writeByte(t3 & 0xff)
            stream.writeByte(t2 & 0xff)
            stream.writeByte(triangle & 0xff)

            stream.writeFloat(distance.toFloat)
          // writeByte keeps only the low 8 bits, so this writes 0xFF, which read sees as -1 and
          // treats as a miss.
          case None => stream.writeByte(0xFFFFFFFF)
        }
      }
    }
  }
}
