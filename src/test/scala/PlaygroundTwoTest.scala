import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities

import faces.apps.prt.Programs
import faces.paper.TinyFaceModel
import org.junit.Assert._
import org.junit.Test

// Test (PlaygroundTwo.scala), run in a folder holding its data/ files: it names the triangle under pixel (255, 255)
// and shows the shaded face in its window.
class PlaygroundTwoTest {
  @Test def namesTheTriangleAndShowsTheShadedFace(): Unit = {
    val dir = Programs.tempDir()
    TinyFaceModel.write(Programs.at(dir, "data/model2017-1_face12_nomouth.h5"))
    Programs.ply(Programs.at(dir, "data/rough_face.ply"), Seq((0.0, 0.0, 0.0), (1.0, 0.0, 0.0), (0.0, 1.0, 0.0)), Seq(Seq(0, 1, 2)))
    val exit = Programs.fork(dir, 10, "PlaygroundTwoTest")
    val out = scala.io.Source.fromFile(new File(dir, "program.log")).mkString
    assertEquals(out, 0, exit)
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
