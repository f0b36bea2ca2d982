/*
 * Turns Sybase model changes into ALTER script text. createAlterProducer picks a producer from the
 * runtime type of the changed element and falls back to the base generator for any other type.
 * Most producers override only the rename step and send it through spRename, which emits an
 * sp_rename call from the element's scoped current name and its new name. Databases use
 * sp_renamedb instead. Table columns also emit modify and replace statements for type, nullability
 * and default changes. getKindName maps object kinds to the words that kind-specific SQL expects.
 */
package com.intellij.database.scripting.sybase

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.sybase.SybaseCheck
import com.intellij.database.model.sybase.SybaseDatabase
import com.intellij.database.model.sybase.SybaseDefType
import com.intellij.database.model.sybase.SybaseForeignKey
import com.intellij.database.model.sybase.SybaseFunction
import com.intellij.database.model.sybase.SybaseIndex
import com.intellij.database.model.sybase.SybaseKey
import com.intellij.database.model.sybase.SybaseProcedureGroup
import com.intellij.database.model.sybase.SybaseSchema
import com.intellij.database.model.sybase.SybaseTable
import com.intellij.database.model.sybase.SybaseTableColumn
import com.intellij.database.model.sybase.SybaseTrigger
import com.intellij.database.model.sybase.SybaseView
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

open class SybaseAlterGenerator(
  context: ScriptingContext,
  task: ScriptingTask,
  override val creator: SybaseCreatingGenerator,
  override val dropper: SybaseDropGenerator,
) : BaseAlterGenerator(context, task) {

  /**
   * The first matching branch wins, so a type listed earlier takes precedence over a later one it
   * also matches. Any source type not listed goes to the base implementation.
   */
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
    return when (val sourceElement = elements.sourceElement) {
      is SybaseDatabase -> SybaseAlterDatabase(cast(elements, sourceElement))
      is SybaseSchema -> SybaseAlterSchema(cast(elements, sourceElement))
      is SybaseView -> SybaseAlterView(cast(elements, sourceElement))
      is SybaseTable -> SybaseAlterTable(cast(elements, sourceElement))
      is SybaseTableColumn -> SybaseAlterTableColumn(cast(elements, sourceElement))
      is SybaseForeignKey -> SybaseAlterForeignKey(cast(elements, sourceElement))
      is SybaseKey -> SybaseAlterKey(cast(elements, sourceElement))
      is SybaseCheck -> SybaseAlterCheck(cast(elements, sourceElement))
      is SybaseIndex -> SybaseAlterIndex(cast(elements, sourceElement))
      is SybaseTrigger -> SybaseAlterTrigger(cast(elements, sourceElement))
      is SybaseFunction -> SybaseAlterFunction(cast(elements, sourceElement))
      is SybaseProcedureGroup -> SybaseAlterProcedureGroup(cast(elements, sourceElement))
      is SybaseDefType -> SybaseAlterDefType(cast(elements, sourceElement))
      else -> super.createAlterProducer(elements)
    }
  }

  inner class SybaseAlterDatabase(elements: ElementAlteration<out SybaseDatabase>) : AlterDatabase<SybaseDatabase>(elements) {
    override fun produceRename() {
      // When either name is null, the literal ??? is written in its place, so a statement is still
      // emitted. Both names go through nameToScript as bare identifiers, for example exec
      // sp_renamedb old_db, new_db.
      val dbName = fromName()?.let { naming.nameToScript(it) } ?: "???"
      val toName = toName()?.let { naming.nameToScript(it) } ?: "???"
      coding {
        builder.phrase("exec sp_renamedb $dbName, $toName")
      }
    }
  }

  private inner class SybaseAlterSchema(elements: ElementAlteration<out SybaseSchema>) : AlterSchema<SybaseSchema>(elements) {
    override fun produceRename() {
      spRename(this)
    }
  }

  private inner class SybaseAlterView(elements: ElementAlteration<out SybaseView>) : AlterView<SybaseView>(elements) {
    override fun produceRename() {
      spRename(this)
    }
  }

  private inner class SybaseAlterIndex(elements: ElementAlteration<out SybaseIndex>) : AlterIndex<SybaseIndex>(elements) {
    /**
     * Reports rename support for indexes, so the base producer can route a name change to
     * produceRename below.
     */
    override fun hasRename() = true

    override fun produceRename() {
      spRename(this)
    }
  }

  private inner class SybaseAlterTrigger(elements: ElementAlteration<out SybaseTrigger>) : AlterTrigger<SybaseTrigger>(elements) {
    override fun produceRename() {
      spRename(this)
    }
  }

  private inner class SybaseAlterFunction(elements: ElementAlteration<out SybaseFunction>) : AlterRoutine<SybaseFunction>(elements) {
    override fun produceRename() {
      spRename(this)
    }
  }

  private inner class SybaseAlterProcedureGroup(elements: ElementAlteration<out SybaseProcedureGroup>) : AlterProducer<SybaseProcedureGroup>(elements) {
    override fun produceRename() {
      spRename(this)
    }
  }

  private inner class SybaseAlterDefType(elements: ElementAlteration<out SybaseDefType>) : AlterProducer<SybaseDefType>(elements) {
    override fun produceRename() {
      spRename(this)
    }
  }

  private inner class SybaseAlterTable(elements: ElementAlteration<out SybaseTable>) : AlterTable<SybaseTable>(elements) {
    override fun produceRename() {
      spRename(this)
    }
  }

  private inner class SybaseAlterForeignKey(elements: ElementAlteration<out SybaseForeignKey>) : AlterForeignKey<SybaseForeignKey>(
    elements) {
    override fun hasRename() = true

    override fun produceRename() {
      spRename(this)
    }
  }

  private inner class SybaseAlterKey(elements: ElementAlteration<out SybaseKey>) : AlterKey<SybaseKey>(elements) {
    override fun hasRename() = true

    override fun produceRename() {
      spRename(this)
    }
  }

  private inner class SybaseAlterCheck(elements: ElementAlteration<out SybaseCheck>) : AlterCheck<SybaseCheck>(elements) {
    override fun hasRename() = true

    override fun produceRename() {
      spRename(this)
    }
  }

  // Renames via sp_rename; columns and indexes also pass their object type as the third argument.
  private fun <T : BasicElement> spRename(producer: AlterProducer<T>) {
    val kind = producer.element.kind

    // Only columns and indexes get a third argument: the enum constant name of the kind as an SQL
    // string, such as COLUMN or INDEX. For a table, the suffix is empty and the call has two
    // arguments.
    val optType = if (kind == ObjectKind.COLUMN || kind == ObjectKind.INDEX) {
      ", " + getSqlString(kind.name)
    }
    else {
      ""
    }

    coding {
      // The old name is qualified against the current scope and passed as an SQL string, while the
      // new name is a bare identifier. If toName is null, ??? is written instead.
      builder.phrase(
        "exec sp_rename ${getSqlString(currentScopeName(producer.element, producer.fromNameOpt()))}, ${producer.toName()?.let { naming.nameToScript(it) } ?: "???"}$optType"
      )
    }
  }

  /**
   * Foreign keys, keys and checks share the word constraint. Schema, index, routine, column and
   * table use their own kind code. Any other kind yields null.
   */
  override fun getKindName(kind: ObjectKind): String? {
    return when {
      kind == ObjectKind.ALIAS_TYPE -> "type"
      kind == ObjectKind.DATABASE -> "catalog"
      kind == ObjectKind.FOREIGN_KEY || kind == ObjectKind.KEY || kind == ObjectKind.CHECK -> "constraint"
      kind == ObjectKind.SCHEMA || kind == ObjectKind.INDEX || kind == ObjectKind.ROUTINE || kind == ObjectKind.COLUMN || kind == ObjectKind.TABLE -> kind.code()
      else -> null
    }
  }

  inner class SybaseAlterTableColumn(elements: ElementAlteration<out SybaseTableColumn>) : AlterTableColumn<SybaseTableColumn>(elements) {
    override fun produceRename() {
      spRename(this)
    }

    /**
     * Steps run in a fixed order: rename, comment, type, default. Type and nullability changes
     * share one statement, because modify restates both the data type and the null clause.
     */
    override fun produce() {
      if (isAnyRename()) {
        produceRename()
      }
      if (isAlterComment) {
        produceAlterComment()
      }
      if (isAlterType || isAlterNullable) {
        produceAlterType()
      }
      if (isAlterDefault) {
        produceAlterDefault()
      }
    }

    /**
     * For example, a column c in table t with type int that is not nullable gives: alter table t
     * modify c int not null. The null clause is always written, so a nullable column gets an
     * explicit null.
     */
    override fun produceAlterType() {
      coding {
        builder.phrase(
          "alter table ${naming.nameToScript(element.table.name)} modify ${naming.nameToScript(element.name)} " +
          "${element.dataType.specification}${if (element.isNotNull) " not null" else " null"}"
        )
      }
    }

    /**
     * A null or empty default expression counts as no default and produces the drop form.
     */
    override fun produceAlterDefault() {
      coding {
        if (element.defaultExpression.isNullOrEmpty()) produceDropDefault() else produceAddDefault()
      }
    }

    /**
     * The expression is inserted as it stands, without quoting, after the default keyword.
     */
    private fun produceAddDefault() {
      coding {
        builder.phrase(
          "alter table ${naming.nameToScript(element.table.name)} replace ${naming.nameToScript(element.name)} default ${element.defaultExpression}"
        )
      }
    }

    /**
     * Clears the default by replacing it with default null instead of issuing a separate drop.
     */
    private fun produceDropDefault() {
      coding {
        builder.phrase(
          "alter table ${naming.nameToScript(element.table.name)} replace ${naming.nameToScript(element.name)} default null"
        )
      }
    }
  }
}
