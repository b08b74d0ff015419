/*
 * Represents a file header of magic string and version, stored as a modified UTF-8 string followed
 * by a four-byte int, and checks a loaded header against the expected one.
 */
package faces.render.prt.io

import java.io.{DataInputStream, DataOutputStream}

/** header data describing a PRT file */
case class Header(magicNumber : String, version : Int) {

  /** tests if the loaded PRT file is compatible with the current version */
  def requireCompatible(loadedFileHeader : Header, formatName : String, allowPreviousVersions : Boolean = false) : Unit = {
    require(magicNumber == loadedFileHeader.magicNumber, s"Incorrect $formatName format.")
    if (allowPreviousVersions)
      // Accepts any loaded version up to this one; for example, expected 3 accepts 1 to 3 and
      // rejects 4. Failures throw IllegalArgumentException from require.
      require(version >= loadedFileHeader.version,  s"Incompatible $formatName format version.")
    else
      require(version == loadedFileHeader.version,  s"Incompatible $formatName format version.")
  }

}

object Header extends IOImplementation[Header] {

  override def read(stream : DataInputStream) : Header = {
    val magicNumber = stream.readUTF()
    val fileVersion = stream.readInt()
    Header(magicNumber, fileVersion)
  }

  override def write(stream : DataOutputStream, data : Header) : Unit = {
    stream.writeUTF(data.magicNumber)
    stream.writeInt(data.version)
  }

}
