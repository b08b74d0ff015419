package faces.render.prt.transfersimulation

import breeze.linalg.DenseMatrix
import scalismo.mesh.SurfacePointProperty

/** Transfer in object space (light and transferred light in the mesh's frame). */
class ObjectSpaceTransfer(spp: SurfacePointProperty[DenseMatrix[Double]]) extends Transfer(spp)
