package com.intellij.database.scripting.mssql

import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Drop scripts for SQL Server: the plain forms of the base generator.
 */
open class MsDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task)
