/*
 * Chooses the SQLite alteration producer for each changed element. Schemas and tables get
 * subclasses that turn off some operations, and a table rename is written by
 * SqliteAlterTableProduceRename. Columns, keys, foreign keys and checks go to AlterUnknown, and
 * any other element falls back to the base generator.
 */
package com.intellij.database.scripting.sqlite

import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.sqlite.SqliteCheck
import com.intellij.database.model.sqlite.SqliteForeignKey
import com.intellij.database.model.sqlite.SqliteKey
import com.intellij.database.model.sqlite.SqliteSchema
import com.intellij.database.model.sqlite.SqliteTable
import com.intellij.database.model.sqlite.SqliteTableColumn
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

open class SqliteAlterGenerator(context: ScriptingContext, task: ScriptingTask,
                                override val creator: SqliteCreatingGenerator,
                                override val dropper: SqliteDropGenerator)
  : BaseAlterGenerator(context, task) {
  /**
   * Dispatch uses the runtime type of the source element, and the cast narrows the alteration's
   * element type to match the producer chosen.
   */
  override fun createAlterProducer(elements: ElementAlteration<*>): BaseAlterGenerator.AlterProducer<*> {
    val source = elements.sourceElement

    return when (source) {
      is SqliteSchema -> SqliteAlterSchema(cast(elements, source))
      is SqliteTable -> SqliteAlterTable(cast(elements, source))

      is SqliteTableColumn, is SqliteKey, is SqliteForeignKey, is SqliteCheck -> AlterUnknown(elements)
      else -> super.createAlterProducer(elements)
    }
  }

  /**
   * A schema cannot be renamed, and its comment cannot be altered.
   */
  private inner class SqliteAlterSchema(elements: ElementAlteration<out SqliteSchema>) : AlterSchema<SqliteSchema>(elements) {
    override fun canRename(): Boolean = false
    override fun canAlterComment(): Boolean = false
  }

  inner class SqliteAlterTable(elements: ElementAlteration<out SqliteTable>) : AlterTable<SqliteTable>(elements) {
    override fun produceRename() = coding { SqliteAlterTableProduceRename(this).invoke() }
    /**
     * Table comments cannot be altered, so no comment change is produced.
     */
    override fun canAlterComment(): Boolean = false
  }
}
