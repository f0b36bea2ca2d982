package com.intellij.database.scripting.generic

import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Drop scripts for a server of no known kind: the plain forms of the base generator.
 */
open class GenericDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task)
