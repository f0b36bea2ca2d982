/*
 * Builds Derby ALTER scripts by picking a producer class for each altered element by the runtime
 * type of its source element: tables, table columns, indexes and schemas, with any other element
 * going to the base generator. Each producer overrides the base hooks for the change kinds it
 * handles, and each hook emits its output inside a coding block. Comment changes on any element
 * become an error comment in the script.
 */
package com.intellij.database.scripting.derby

import com.intellij.database.model.DataType
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.derby.DerbyIndex
import com.intellij.database.model.derby.DerbySchema
import com.intellij.database.model.derby.DerbyTable
import com.intellij.database.model.derby.DerbyTableColumn
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class DerbyAlterGenerator(
    context: ScriptingContext, task: ScriptingTask,
    override val creator: DerbyCreatingGenerator, override val dropper: DerbyDropGenerator,
) : BaseAlterGenerator(context, task) {
  /**
   * The cast narrows the alteration to the matched element type so the typed producer constructors
   * accept it.
   */
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
    return when (val sourceElement = elements.sourceElement) {
      is DerbyTable -> DerbyAlterTable(cast(elements, sourceElement))
      is DerbyTableColumn -> DerbyAlterTableColumn(cast(elements, sourceElement))
      is DerbyIndex -> DerbyAlterIndex(cast(elements, sourceElement))
      is DerbySchema -> DerbyAlterSchema(cast(elements, sourceElement))
      else -> super.createAlterProducer(elements)
    }
  }

  /**
   * Any comment change yields only an error comment in the script, not an executable statement.
   */
  override fun <T : BasicElement?> AlterProducer<T>.genericAlterComment() {
    coding {
      builder.appendErrorComment("Derby doesn't support comments :(")
    }
  }

  private inner class DerbyAlterTable(elements: ElementAlteration<out DerbyTable?>) : AlterTable<DerbyTable>(elements) {
    override fun produceRename() {
      coding { renameTable(this) }
    }
  }

  private inner class DerbyAlterTableColumn(elements: ElementAlteration<out DerbyTableColumn?>) : AlterTableColumn<DerbyTableColumn>(elements) {
    override fun produceRename() {
      coding { renameColumn(this) }
    }

    // Only a varchar-to-varchar change gets special handling, split by whether the length shrinks
    override fun produceAlterType() {
      // For example, varchar(100) to varchar(50) takes the shrink path, while equal lengths or
      // varchar(50) to varchar(100) take the grow path; varchar to integer falls through to
      // unsupported.
      if (element.dataType.isVarchar() && to.dataType.isVarchar()) {
        if (to.dataType.length < element.dataType.length) {
          coding { alterTypeShrink(this) }
          return
        }
        coding { alterTypeGrow(this) }
        return
      }
      coding { alterTypeUnsupported(this) }
    }

    private fun DataType.isVarchar(): Boolean {
      // The comparison ignores case, so VARCHAR and varchar both match.
      return typeName.equals("varchar", true)
    }

    override fun produceAlterNullable() {
      coding { alterNullable(this) }
    }

    override fun produceAlterDefault() {
      coding { alterDefault(this) }
    }
  }

  private inner class DerbyAlterIndex(elements: ElementAlteration<out DerbyIndex?>) : AlterIndex<DerbyIndex>(elements) {
    /**
     * Reports a rename for every index alteration this producer handles.
     */
    override fun hasRename(): Boolean {
      return true
    }

    override fun produceRename() {
      coding {
        renameIndex(this@DerbyAlterIndex)
      }
    }
  }

  private inner class DerbyAlterSchema(elements: ElementAlteration<out DerbySchema?>) : AlterSchema<DerbySchema>(elements) {
    /**
     * Reports that schemas cannot be renamed.
     */
    override fun canRename(): Boolean {
      return false
    }

    override fun produceRename() {
      coding {
        renameSchema(this@DerbyAlterSchema)
      }
    }
  }
}
