/*
 * Generates DB2 ALTER statements. createAlterProducer chooses an inner producer by the type of the
 * source element and falls back to the base generator for any other type. The producers override
 * the rename and column steps and emit their text inside coding blocks, sharing the simpleRename
 * helper. The creator and dropper are passed in and exposed as overrides of the base class.
 */
package com.intellij.database.scripting.db2

import com.intellij.database.model.db2.Db2Index
import com.intellij.database.model.db2.Db2Schema
import com.intellij.database.model.db2.Db2Synonym
import com.intellij.database.model.db2.Db2Table
import com.intellij.database.model.db2.Db2TableColumn
import com.intellij.database.model.db2.Db2View
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

open class Db2AlterGenerator(context: ScriptingContext, task: ScriptingTask, override val creator: Db2CreatingGenerator, override val dropper: Db2DropGenerator) :
  BaseAlterGenerator(context, task) {

  /**
   * elements.cast(element) narrows the alteration to the type just matched, so each producer's
   * constructor gets a typed ElementAlteration.
   */
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
    return when (val element = elements.sourceElement) {
      is Db2Table -> Db2AlterTable(elements.cast(element))
      is Db2View -> Db2AlterView(elements.cast(element))
      is Db2TableColumn -> Db2AlterTableColumn(elements.cast(element))
      is Db2Index -> Db2AlterIndex(elements.cast(element))
      is Db2Schema -> Db2AlterSchema(elements.cast(element))
      is Db2Synonym -> Db2AlterSynonym(elements.cast(element))
      else -> super.createAlterProducer(elements)
    }
  }

  /**
   * Emits "rename <type> <old name> to " followed by the new name, with the old name given by
   * currentScopeName. Renaming table A to B yields "rename table A to B".
   */
  private fun AlterProducer<*>.simpleRename(type: String) {
    coding {
      builder.words("rename", type, element.currentScopeName(fromName()), "to ")
      builder.name(toName()?.name)
    }
  }

  private inner class Db2AlterSynonym(elements: ElementAlteration<out Db2Synonym>) : AlterSynonym<Db2Synonym>(elements)
  private inner class Db2AlterTable(elements: ElementAlteration<out Db2Table>) : AlterTable<Db2Table>(elements) {
    override fun produceRename() = simpleRename("table")
  }

  private inner class Db2AlterView(elements: ElementAlteration<out Db2View>) : AlterView<Db2View>(elements) {
    override fun canRename() = false
  }

  private inner class Db2AlterTableColumn(elements: ElementAlteration<out Db2TableColumn>) : AlterTableColumn<Db2TableColumn>(elements) {
    override fun produce() {
      super.produce()
      // A reorg statement follows the base output only after a type or nullability change; a
      // change to the default alone does not add one.
      if (isAlterType || isAlterNullable) {
        produceReorg()
      }
    }

    fun produceReorg() = coding { produceAlterTableColumnProduceReorg() }

    /**
     * Type, nullability and default changes all go through the shared column helpers with
     * StatementType.ALTER_COLUMN.
     */
    override fun produceAlterType() = coding { produceAlterTableColumnProduceAlterType(StatementType.ALTER_COLUMN) }

    override fun produceAlterNullable() = coding { produceAlterTableColumnProduceAlterNullable(StatementType.ALTER_COLUMN) }

    override fun produceAlterDefault() = coding { produceAlterTableColumnProduceAlterDefault(StatementType.ALTER_COLUMN) }
  }

  private inner class Db2AlterIndex(elements: ElementAlteration<out Db2Index>) : AlterIndex<Db2Index>(elements) {
    /**
     * Index alterations always report a rename, and the statement is written with simpleRename.
     */
    override fun hasRename() = true
    override fun produceRename() = simpleRename("index")
  }

  private inner class Db2AlterSchema(elements: ElementAlteration<out Db2Schema>) : AlterSchema<Db2Schema>(elements) {
    /**
     * Rename text comes from the shared schema helper, although canRename reports false.
     */
    override fun produceRename() = coding { produceAlterSchemaProduceRename() }
    override fun canRename(): Boolean = false
  }
}
