/*
 * Runs Images.main and waits for the Swing event thread to process what it queued. It then
 * requires the visible frames to carry exactly the five titles, and disposes them.
 */
package tutorial.faces

import java.awt.Frame
import javax.swing.SwingUtilities

import org.junit.Assert._
import org.junit.Test

// tutorial.faces.Images: runs through and shows its five image windows.
class ImagesTest {
  @Test def showsItsFiveWindows(): Unit = {
    Images.main(Array())
    SwingUtilities.invokeAndWait(() => ())
    val titles = Set("Image", "Image from data", "two images", "Let there be color", "Image row major")
    val frames = Frame.getFrames.filter(f => f.isVisible && titles(f.getTitle))
    assertEquals(titles, frames.map(_.getTitle).toSet)
    frames.foreach(_.dispose())
  }
}
