/*
 * Reads one fixed mesh file and writes it out as PLY.
 */
package faces.apps.prt.experiments

import java.io.File

import faces.apps.prt.mesh.{MeshLoader, PlyMesh}

object PlyExporter extends App
{
  val rootFolder = "C:/data/example/"
  val inMesh = rootFolder + "reference/mean2012_l4_bfm.msh.gz"
  val outMesh = rootFolder + "mean2012_l4_bfm.ply"

  /**
   * get throws if loading fails, so nothing is written.
   */
  val mshMesh = MeshLoader.loadMesh(new File(inMesh)).get

  PlyMesh.write(mshMesh, new File(outMesh))
}
