package ch.dorralia.cs.gravis.tutorial

/** A tutorial chapter: its menu title and its page, a resource name relative to the home page. */
case class Chapter(title: String, page: String)
