package com.intellij.database.scripting.mssql

import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Scripts that enable or disable SQL Server objects; no statement of this kind is known here, so its script is empty.
 */
class MsEnableDisableGenerator(context: ScriptingContext, task: ScriptingTask) : AbstractCodeGenerator(context, task)
