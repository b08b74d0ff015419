// Stand-in for scalismo-faces scalismo.faces.io package object: MSHMeshIO reachable as scalismo.faces.io.MSHMeshIO.
package scalismo.faces

package object io {
  val MSHMeshIO = msh.MSHMeshIO
}
