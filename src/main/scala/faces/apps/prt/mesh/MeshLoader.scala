package faces.apps.prt.mesh

import java.io.File

import scala.util.{Failure, Try}

import scalismo.faces.io.msh.{MSHMesh, MSHMeshIO}

/** Loads a mesh by its file name: `.msh` / `.msh.gz` through MSHMeshIO, `.ply` through [[PlyMesh]]. */
object MeshLoader {
  def loadMesh(file: File): Try[MSHMesh] = file.getName.toLowerCase match {
    case n if n.endsWith(".msh") || n.endsWith(".msh.gz") => MSHMeshIO.read(file)
    case n if n.endsWith(".ply") => PlyMesh.readPly(file)
    case n => Failure(new IllegalArgumentException(s"unknown mesh format: $n"))
  }
}
