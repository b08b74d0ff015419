package faces.render.prt.io

import scalismo.mesh.{TriangleCell, TriangleList}

import java.io.{DataInputStream, DataOutputStream}

// IO implementation to store and load triangulations
object TriangulationIO extends IOImplementation[TriangleList]{
  override def write(stream: DataOutputStream, data: TriangleList): Unit = {
    // write triangulation cells
    // write triangle count
    stream.writeInt(data.triangles.size)
    // write all cells
    data.triangles.foreach(t => {
      stream.writeInt(t.ptId1)
      stream.writeInt(t.ptId2)
      stream.writeInt(t.ptId3)
    })
  }
  /**
   * Layout is a triangle count followed by three point ids per triangle. Scala evaluates the
   * arguments left to right, keeping ptId1, ptId2, ptId3 in order.
   */
  override def read(stream: DataInputStream): TriangleList = new TriangleList(IndexedSeq.fill(stream.readInt()) {
    new TriangleCell(stream.readInt(), stream.readInt(), stream.readInt())
  })
}
