/*
 * Base for programs that open a render window and run their scala.App body before calling init.
 */
package faces.apps.prt.ui

abstract class App(
    width: Int = 640,
    height: Int = 480,
    title: String = "Interactive Rendering Window") 
  extends InteractiveRenderWindow(width, height, title) with scala.App {
  implicit def stringToFile(string: String): java.io.File = new java.io.File(string)

  override def main(args: Array[String]) {
    super.main(args)
    // Runs after super.main, which executes the subclass body that scala.App defers until main.
    init()
  }
}
