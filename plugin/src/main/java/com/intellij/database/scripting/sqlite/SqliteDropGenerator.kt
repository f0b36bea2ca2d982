package com.intellij.database.scripting.sqlite

import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Drop scripts for SQLite: the plain forms of the base generator.
 */
open class SqliteDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task)
