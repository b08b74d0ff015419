package ch.dorralia.cs.gravis.tutorial.interpreter

/**
  * Settings of the interpreter console.
  *
  * @param imports         packages imported into the interpreter at start-up
  * @param initialCommands code run quietly at start-up, after the imports
  * @param busyFunction    called on the interpreter thread before each run, readyFunction after it
  * @param silent          suppresses the echo of result values
  */
case class InterpreterConsoleConfig(imports: Seq[String],
                                    initialCommands: Seq[String],
                                    initialEditorCode: String,
                                    initialLogText: String,
                                    fontName: String,
                                    fontSize: Int,
                                    busyFunction: () => Unit,
                                    readyFunction: () => Unit,
                                    silent: Boolean)
