package com.intellij.database.scripting.sybase

import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Drop scripts for Sybase: the plain forms of the base generator.
 */
open class SybaseDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task)
