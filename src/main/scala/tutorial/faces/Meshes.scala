/*
 * Declares a runnable application object whose startup body contains no statements.
 */
package tutorial.faces

object Meshes extends App {

}
