package com.intellij.database.scripting

import com.intellij.database.scripting.generic.GenericAlterGenerator
import com.intellij.database.scripting.generic.GenericCreatingGenerator
import com.intellij.database.scripting.generic.GenericDropGenerator
import com.intellij.database.scripting.mssql.MsScriptingService
import org.jetbrains.dekaf.Rdbms

/**
 * Hands out the scripting service of a kind of server: SQL Server's own; the generic generators for
 * every other kind.
 */
class ScriptingFactory {
  fun getScriptingService(rdbms: Rdbms): ScriptingService =
    if (rdbms == MsScriptingService.rdbms) MsScriptingService else GenericScriptingService(rdbms)
}

/** Scripting with the generic generators, for a server kind that has no scripting of its own. */
class GenericScriptingService(rdbms: Rdbms) : ScriptingService(rdbms) {
  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): BaseCreatingGenerator =
    GenericCreatingGenerator(context, task)

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): BaseDropGenerator =
    GenericDropGenerator(context, task)

  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingTask): BaseAlterGenerator =
    GenericAlterGenerator(context, task, GenericCreatingGenerator(context, task), GenericDropGenerator(context, task))
}
