/*
 * Supplies the T-SQL scripting service for MS SQL Server by building its MS-specific create, drop,
 * alter and enable/disable generators. Each factory call makes a new generator for the given
 * context and task.
 */
package com.intellij.database.scripting.mssql

import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.Mssql

object MsScriptingService : TsqlScriptingService(Mssql.RDBMS) {
  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): MsCreatingGenerator = MsCreatingGenerator(context, task)
  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): MsDropGenerator = MsDropGenerator(context, task)
  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingTask): MsAlterGenerator {
    // The alter generator gets its own new creating and drop generators built from the same
    // context and task, so its create and drop output follows the same settings.
    return MsAlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))
  }

  override fun createEnableDisableGenerator(context: ScriptingContext, task: ScriptingTask): AbstractCodeGenerator = MsEnableDisableGenerator(context, task)
}
