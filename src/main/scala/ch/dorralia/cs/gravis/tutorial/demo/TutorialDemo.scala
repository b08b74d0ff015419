/*
 * Fills in the Tutorial settings: a display name, the HelloWorld.html home file, an empty chapter
 * list and silentREPL off.
 */
package ch.dorralia.cs.gravis.tutorial.demo

import ch.dorralia.cs.gravis.tutorial.{Chapter, Tutorial}

object TutorialDemo extends Tutorial {
  override def tutorialName: String = "Gravis Tutorial Engine"

  override def homeFile: String = "HelloWorld.html"

  override def chapters: Seq[Option[Chapter]] = Seq.empty

  override def silentREPL: Boolean = false
}
