import java.awt.Frame
import java.io.{File, PrintWriter}
import java.nio.file.Files
import javax.swing.SwingUtilities

import faces.paper.TinyFaceModel
import org.junit.Assert._
import org.junit.Test

// Test (PlaygroundTwo.scala), run in a folder holding its data/ files: it names the triangle under pixel (255, 255)
// and shows the shaded face in its window.
class PlaygroundTwoTest {
  @Test def namesTheTriangleAndShowsTheShadedFace(): Unit = {
    val dir = Files.createTempDirectory("playground").toFile
    new File(dir, "data").mkdir()
    TinyFaceModel.write(new File(dir, "data/model2017-1_face12_nomouth.h5"))
    val ply = new PrintWriter(new File(dir, "data/rough_face.ply"))
    ply.print("ply\nformat ascii 1.0\nelement vertex 3\nproperty float x\nproperty float y\nproperty float z\n" +
      "element face 1\nproperty list uchar int vertex_indices\nend_header\n0 0 0\n1 0 0\n0 1 0\n3 0 1 2\n")
    ply.close()
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "PlaygroundTwoTest")
      .directory(dir).redirectErrorStream(true).start()
    val out = scala.io.Source.fromInputStream(p.getInputStream).mkString
    assertEquals(out, 0, p.waitFor())
    assertTrue(out, out.contains("Triangle: TriangleId("))
  }
}

object PlaygroundTwoTest {
  /** Forked entry: runs Test, exits 0 when its window is up and shows face pixels. */
  def main(args: Array[String]): Unit = {
    Test.main(args)
    SwingUtilities.invokeAndWait(() => ())
    val shown = Frame.getFrames.exists(f => f.getTitle == "Hand-crafted Shading" && f.isVisible)
    System.exit(if (shown && Test.selfRendering.values.exists(_.a > 0)) 0 else 1)
  }
}
