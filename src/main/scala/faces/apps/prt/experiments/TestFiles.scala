/*
 * Holds relative file paths for the experiments: reference meshes as .msh.gz, shapes and test
 * scenes as .ply, and .h5 files under momo/ in l5, l6 and l7 variants. The paths are plain
 * strings, so no file is opened here.
 */
package faces.apps.prt.experiments

object TestFiles {

  val oma = "reference/MEH19005_T0_001.msh.gz"

  val meanL7 = "reference/mean2012_l7_bfm.msh.gz"
  val meanL5 = "reference/mean2012_l5.msh.gz"
  val meanL5Bfm = "reference/mean2012_l5_bfm.msh.gz"

  val box = "box.ply"
  val sphere = "sphere.ply"
  val sphereLowRes = "sphere-lowres.ply"
  val meanInBox = "reference/meaninbox.ply"
  val sphereInBox = "scene1.ply"
  val torusknot = "torusknot.ply"
  val subsurfaceCube = "sss-cube.ply"

  //momo files
  val momoBFML5 = "momo/model2012-bfm-l5-rms.h5"
  val momoBFML6 = "momo/model2012-bfm-l6-rms.h5"
  val momoBFML7 = "momo/model2012-bfm-l7-rms.h5"

  val testScene1 = "test-scene-1.ply"

}
