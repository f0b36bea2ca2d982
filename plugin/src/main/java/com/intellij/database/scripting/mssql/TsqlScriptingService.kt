package com.intellij.database.scripting.mssql

import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingService
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.Rdbms

/**
 * The scripting of servers speaking Transact-SQL: besides create, drop and alter scripts they have scripts that
 * enable or disable objects.
 */
abstract class TsqlScriptingService(rdbms: Rdbms) : ScriptingService(rdbms) {
  abstract fun createEnableDisableGenerator(context: ScriptingContext, task: ScriptingTask): AbstractCodeGenerator
}
