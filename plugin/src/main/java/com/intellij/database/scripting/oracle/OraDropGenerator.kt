package com.intellij.database.scripting.oracle

import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Drop scripts for Oracle: the plain forms of the base generator.
 */
open class OraDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task)
