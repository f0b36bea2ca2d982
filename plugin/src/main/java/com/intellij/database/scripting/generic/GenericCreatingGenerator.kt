package com.intellij.database.scripting.generic

import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Create scripts for a server of no known kind: the plain forms of the base generator.
 */
open class GenericCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task)
