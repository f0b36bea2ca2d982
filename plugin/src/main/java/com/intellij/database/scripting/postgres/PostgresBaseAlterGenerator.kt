package com.intellij.database.scripting.postgres

import com.intellij.database.model.DasRoutine
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.postgresbase.PostgresBaseRoutine
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Alter scripts of PostgreSQL-like servers: renames are "alter <kind> <name> rename to <new name>", where a table's
 * kind word is given by [getTableTerm] and a routine is named with its argument types.
 */
abstract class PostgresBaseAlterGenerator(context: ScriptingContext,
                                          task: ScriptingTask,
                                          override val creator: PostgresBaseCreatingGenerator,
                                          override val dropper: BaseDropGenerator) : BaseAlterGenerator(context, task) {

  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
    val element = elements.sourceElement
    return if (element is BasicTable) PgAlterTable(cast(elements, element)) else super.createAlterProducer(elements)
  }

  /** The word that names the table in an alter statement. */
  open fun BasicLikeTable?.getTableTerm(): String = "table"

  /** "alter <type> <old name> rename to <new name>". */
  protected fun alterRename(producer: AlterProducer<*>, type: String) = coding {
    builder.words("alter", type, currentScopeName(producer.element, producer.fromNameOpt()), "rename to ")
    builder.appendOrErr(producer.toName()?.nameToScript, true) { "unknown name" }
  }

  /** "alter function|procedure <name>(<arguments>) rename to <new name>". */
  protected fun produceRenameAction(producer: AlterProducer<out PostgresBaseRoutine>) {
    val routine = producer.element
    val kind = if (routine.routineKind == DasRoutine.Kind.PROCEDURE) "procedure" else "function"
    builder.words("alter", kind, currentScopeName(routine, producer.fromNameOpt()) + "(" + argumentsDefinitionSafe(routine) + ")",
                  "rename to ")
    builder.appendOrErr(producer.toName()?.nameToScript, true) { "unknown name" }
  }

  private inner class PgAlterTable(elements: ElementAlteration<out BasicTable>) : AlterTable<BasicTable>(elements) {
    override fun produceRename() = alterRename(this, element.getTableTerm())
  }
}
