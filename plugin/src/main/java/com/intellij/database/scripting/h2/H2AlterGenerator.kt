/*
 * Produces H2 SQL that alters database objects. createAlterProducer picks a producer by the
 * runtime type of the source element and falls back to the base generator for other kinds. Most
 * producers override only the rename step and share two helpers: one writes "alter <type> … rename
 * to", the other renames a constraint through its table. Routine changes become a drop followed by
 * a create. Column changes fold auto-increment changes into the type alteration, and any missing
 * name is written as a "???" placeholder that carries an error.
 */
package com.intellij.database.scripting.h2

import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.h2.H2Check
import com.intellij.database.model.h2.H2Constraint
import com.intellij.database.model.h2.H2Database
import com.intellij.database.model.h2.H2ForeignKey
import com.intellij.database.model.h2.H2Index
import com.intellij.database.model.h2.H2Key
import com.intellij.database.model.h2.H2Routine
import com.intellij.database.model.h2.H2Schema
import com.intellij.database.model.h2.H2Table
import com.intellij.database.model.h2.H2TableColumn
import com.intellij.database.model.h2.H2View
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.CodeTextBuilder
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class H2AlterGenerator(context: ScriptingContext, task: ScriptingTask, override val creator: H2CreatingGenerator, override val dropper: H2DropGenerator) : BaseAlterGenerator(context, task) {
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
    val element = elements.sourceElement
    // Kotlin takes the first branch that matches, so a type must come before any type it extends
    // or it would never be reached.
    return when (element) {
      is H2Database -> H2AlterDatabase(elements.cast(element))
      is H2Schema -> H2AlterSchema(elements.cast(element))
      is H2View -> H2AlterView(elements.cast(element))
      is H2Table -> H2AlterTable(elements.cast(element))
      is H2Index -> H2AlterIndex(elements.cast(element))
      is H2ForeignKey -> H2AlterForeignKey(elements.cast(element))
      is H2Key -> H2AlterKey(elements.cast(element))
      is H2Check -> H2AlterCheck(elements.cast(element))
      is H2TableColumn -> H2AlterTableColumn(elements.cast(element))
      is H2Routine -> H2AlterRoutine(elements.cast(element))
      else -> super.createAlterProducer(elements)
    }
  }

  /**
   * Writes the alter-table prefix for the constraint's likeTable, then " rename <from> to <to>".
   * Only the target name sets eoln, so the statement ends after it.
   */
  private fun renameConstraint(producer: AlterProducer<out H2Constraint>) = coding {
    alterTable(producer.element.likeTable)
    builder.append(" rename ")
    // A null source name still produces text: a "???" placeholder flagged "unknown name", so the
    // script stays complete but marked.
    builder.appendOrErr(producer.fromName()?.let { naming.nameToScript(it) }, false) { "unknown name" }
    builder.append(" to ")
    builder.appendOrErr(producer.toName()?.let { naming.nameToScript(it) }, true) { "unknown name" }
  }

  private fun alterRename(producer: AlterProducer<*>, type: String) = coding {
    // fromNameOpt supplies the current name used to address the object. For a schema, the
    // statement is "alter", "schema", the optional if-exists text and the scoped old name, then
    // "rename to " and the new name.
    builder.words("alter", type, ifExists(), currentScopeName(producer.element, producer.fromNameOpt()), "rename to ")
    builder.appendOrErr(producer.toName()?.let { naming.nameToScript(it) }, true) { "unknown name" }
  }

  // Appends the text, or a "???" placeholder marked with the error message when the text is missing.
  private inline fun CodeTextBuilder.appendOrErr(text: String?, eoln: Boolean, error: () -> String) {
    // Both branches pass eoln through, so a placeholder ends a line exactly where the real name
    // would have.
    if (text == null) append("???", eoln = eoln, error = error())
    else append(text, eoln = eoln)
  }

  private inner class H2AlterDatabase(elements: ElementAlteration<out H2Database>) : AlterDatabase<H2Database>(elements) {
    override fun produceRename() = alterRename(this, "database")
  }

  private inner class H2AlterSchema(elements: ElementAlteration<out H2Schema>) : AlterSchema<H2Schema>(elements) {
    override fun produceRename() = alterRename(this, "schema")
  }

  private inner class H2AlterView(elements: ElementAlteration<out H2View>) : AlterView<H2View>(elements) {
    /**
     * Views are renamed with the "table" keyword, the same as tables.
     */
    override fun produceRename() = alterRename(this, "table")
  }

  private inner class H2AlterTable(elements: ElementAlteration<out H2Table>) : AlterTable<H2Table>(elements) {
    override fun produceRename() = alterRename(this, "table")
  }

  private inner class H2AlterIndex(elements: ElementAlteration<out H2Index>) : AlterIndex<H2Index>(elements) {
    /**
     * Each index, foreign key, key and check producer overrides hasRename to true, which reports
     * that renaming is supported for these elements.
     */
    override fun hasRename(): Boolean = true

    override fun produceRename() = alterRename(this, "index")
  }

  private inner class H2AlterForeignKey(elements: ElementAlteration<out H2ForeignKey>) : AlterForeignKey<H2ForeignKey>(elements) {
    override fun hasRename(): Boolean = true

    override fun produceRename() = renameConstraint(this)
  }

  private inner class H2AlterKey(elements: ElementAlteration<out H2Key>) : AlterKey<H2Key>(elements) {
    override fun hasRename(): Boolean = true

    override fun produceRename() = renameConstraint(this)
  }

  private inner class H2AlterCheck(elements: ElementAlteration<out H2Check>) : AlterCheck<H2Check>(elements) {
    override fun hasRename(): Boolean = true

    override fun produceRename() = renameConstraint(this)
  }

  private inner class H2AlterRoutine(elements: ElementAlteration<out H2Routine>) : AlterRoutine<H2Routine>(elements) {
    /**
     * An alteration with no changes registers nothing and returns null. Otherwise the routine is
     * registered as a drop-and-create under root.
     */
    override fun register(root: Operation): Operation? = if (isEmpty()) null else registerDropCreate(root)
  }

  inner class H2AlterTableColumn(elements: ElementAlteration<out H2TableColumn>) : AlterTableColumn<H2TableColumn>(elements) {
    /**
     * Compares the current element with its target, to. It is computed once when the producer is
     * built.
     */
    val isAlterAutoInc: Boolean = element.isAutoInc != to.isAutoInc

    /**
     * The rename runs first, then the comment. A type or auto-increment change replaces the
     * nullable and default steps. Example: a column that only becomes not null emits just the
     * nullable change, but if its auto-increment flag also flips, only produceAlterType runs.
     */
    override fun produce() {
      if (isAnyRename()) produceRename()
      if (isAlterComment) produceAlterComment()
      if (isAlterType || isAlterAutoInc) produceAlterType()
      else {
        if (isAlterNullable) produceAlterNullable()
        if (isAlterDefault) produceAlterDefault()
      }
    }

    override fun produceRename() = coding {
      // Addresses the column by fromName, the name it has before the rename.
      alterColumn(element, fromName())
      builder.append("rename to ")
      builder.appendOrErr(toName()?.let { naming.nameToScript(it) }, true) { "unknown column name" }
    }

    override fun produceAlterType() = coding {
      // The labeled this passes the column producer itself rather than the receiver of the coding
      // block.
      alterTypeAction(this@H2AlterTableColumn)
    }

    override fun produceAlterNullable() = coding {
      alterNullableAction(this@H2AlterTableColumn)
    }

    override fun produceAlterDefault() = coding {
      alterDefaultAction(this@H2AlterTableColumn)
    }
  }
}
