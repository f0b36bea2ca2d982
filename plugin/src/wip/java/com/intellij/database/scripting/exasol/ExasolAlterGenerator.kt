/*
 * Chooses how Exasol database objects are altered and writes the rename statements for them.
 * createAlterProducer maps each model element kind to a producer, and each producer overrides
 * produceRename. Objects that belong to a table, meaning columns and key constraints, go through
 * alterTableRename, which prefixes the owning table. All other objects go through simpleRename,
 * which writes a standalone rename statement. Column producers also chain comment changes and
 * default, type and nullability changes after the rename.
 */
package com.intellij.database.scripting.exasol

import com.intellij.database.model.DasTableChild
import com.intellij.database.model.basic.BasicConstraint
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.exasol.ExasolConnection
import com.intellij.database.model.exasol.ExasolDatabase
import com.intellij.database.model.exasol.ExasolForeignKey
import com.intellij.database.model.exasol.ExasolForeignTable
import com.intellij.database.model.exasol.ExasolKey
import com.intellij.database.model.exasol.ExasolRole
import com.intellij.database.model.exasol.ExasolRoutine
import com.intellij.database.model.exasol.ExasolSchema
import com.intellij.database.model.exasol.ExasolScript
import com.intellij.database.model.exasol.ExasolTable
import com.intellij.database.model.exasol.ExasolTableColumn
import com.intellij.database.model.exasol.ExasolView
import com.intellij.database.model.exasol.ExasolVirtualSchema
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class ExasolAlterGenerator(context: ScriptingContext, task: ScriptingTask, creator: ExasolCreatingGenerator, dropper: ExasolDropGenerator)
  : BaseAlterGenerator(context, task) {

  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
    val element = elements.sourceElement

    // The when takes the first branch that matches, so an element matching both ExasolForeignTable
    // and ExasolTable is routed to AlterUnknown, and one matching both ExasolForeignKey and
    // ExasolKey gets the foreign key producer. Any other kind falls back to the base generator.
    return when (element) {
      is ExasolDatabase -> ExasolAlterDatabase(elements.cast(element))
      is ExasolSchema -> ExasolAlterSchema(elements.cast(element))
      is ExasolVirtualSchema -> ExasolAlterVirtualSchema(elements.cast(element))
      is ExasolForeignTable -> AlterUnknown(elements.cast(element))
      is ExasolTable -> ExasolAlterTable(elements.cast(element))
      is ExasolTableColumn -> ExasolAlterTableColumn(elements.cast(element))
      is ExasolForeignKey -> ExasolAlterForeignKey(elements.cast(element))
      is ExasolKey -> ExasolAlterKey(elements.cast(element))
      is ExasolView -> ExasolAlterView(elements.cast(element))
      is ExasolRoutine -> ExasolAlterRoutine(elements.cast(element))
      is ExasolScript -> ExasolAlterScript(elements.cast(element))
      is ExasolRole -> ExasolAlterRole(elements.cast(element))
      is ExasolConnection -> ExasolAlterConnection(elements.cast(element))
      else -> super.createAlterProducer(elements)
    }
  }

  /**
   * Stores the constructor argument as an overriding property typed as the Exasol creating
   * generator; dropper below is handled the same way.
   */
  override val creator: ExasolCreatingGenerator = creator

  override val dropper: ExasolDropGenerator = dropper

  /**
   * Builds "alter table <owner> rename <type> <old> to <new>". For example, renaming column A to B
   * in table T gives roughly "alter table T rename column A to B", with the names scripted by
   * naming. If a name is missing, appendOrErr receives the message "unknown name" for it.
   */
  private fun <T> AlterProducer<T>.alterTableRename(type: String) where T: BasicElement, T: DasTableChild {
    coding {
      // Only columns and constraints fit here: an element that is not a BasicLikeColumn is cast to
      // BasicConstraint, and any other type fails that cast.
      val parent = if (element is BasicLikeColumn) (element as BasicLikeColumn).likeTable
                   else (element as BasicConstraint).likeTable

      alterTable(parent)

      builder.append(" rename $type ")

      val from = fromName()?.let { naming.nameToScript(it) }
      builder.appendOrErr(from, false) { "unknown name" }

      builder.append(" to ")

      val to = toName()?.let { naming.nameToScript(it) }
      builder.appendOrErr(to, true) { "unknown name" }
    }
  }

  /**
   * Writes a standalone "rename <type> <old> to <new>". The old name is scope-qualified through
   * currentScopeName, while the new name passes only through nameToScript. A missing target name
   * goes to appendOrErr with "unknown name".
   */
  private fun <T> AlterProducer<T>.simpleRename(type: String) where T: BasicElement {
    coding {
      builder.words("rename", type, currentScopeName(element, fromNameOpt()), "to ") //NON-NLS

      val to = toName()?.let { naming.nameToScript(it) }
      builder.appendOrErr(to, true) { "unknown name" }
    }
  }

  private inner class ExasolAlterDatabase(elements: ElementAlteration<out ExasolDatabase>) : AlterDatabase<ExasolDatabase>(elements) {

    /**
     * Database rename is refused here, and produceRename writes an error comment instead of SQL.
     */
    override fun canRename(): Boolean = false

    override fun produceRename() {
      // Exasol Alter Database is not supported
      builder.appendErrorComment("Exasol does not support rename database")
    }

  }

  private inner class ExasolAlterSchema(elements: ElementAlteration<out ExasolSchema>) : AlterSchema<ExasolSchema>(elements) {

    override fun produceRename() = simpleRename("schema")
  }

  private inner class ExasolAlterVirtualSchema(elements: ElementAlteration<out ExasolVirtualSchema>) : AlterSchema<ExasolVirtualSchema>(elements) {

    override fun produceRename() = simpleRename("schema")
  }

  private inner class ExasolAlterTable(elements: ElementAlteration<out ExasolTable>) : AlterTable<ExasolTable>(elements) {

    override fun produceRename() = simpleRename("table")
  }

  private inner class ExasolAlterForeignKey(elements: ElementAlteration<out ExasolForeignKey>) : AlterForeignKey<ExasolForeignKey>(elements) {

    /**
     * Always reports a rename, so the key rename path is taken for every foreign key alteration
     * this producer handles; ExasolAlterKey does the same below.
     */
    override fun hasRename(): Boolean = true

    override fun produceRename() = alterTableRename("constraint")
  }

  private inner class ExasolAlterKey(elements: ElementAlteration<out ExasolKey>) : AlterKey<ExasolKey>(elements) {

    override fun hasRename(): Boolean = true

    override fun produceRename() = alterTableRename("constraint")
  }

  private inner class ExasolAlterTableColumn(elements: ElementAlteration<out ExasolTableColumn>) : AlterTableColumn<ExasolTableColumn>(elements) {

    /**
     * The three parts are checked independently, so none, some or all of them may be emitted, in
     * this order: rename, comment, then value changes.
     */
    override fun produce() {
      if (isAnyRename()) {
        produceRename()
      }

      if (isAlterComment()) {
        produceAlterComment()
      }

      // Default, type and nullability changes are emitted together through a single
      // produceAlterNDT call rather than one call each.
      if (isAlterDefault() || isAlterType() || isAlterNullable()) {
        produceAlterNDT()
      }
    }

    override fun produceRename() = alterTableRename("column")

    private fun produceAlterNDT() {
      // Runs the action returned by the base class's produceAlterNDTAction inside coding.
      coding(action = produceAlterNDTAction())
    }
  }

  private inner class ExasolAlterView(elements: ElementAlteration<out ExasolView>) : AlterView<ExasolView>(elements) {

    override fun produceRename() = simpleRename("view")
  }

  private inner class ExasolAlterRoutine(elements: ElementAlteration<out ExasolRoutine>) : AlterRoutine<ExasolRoutine>(elements) {

    override fun produceRename() = simpleRename("function")
  }

  /**
   * Scripts, roles and connections use the plain AlterProducer and override only the rename, which
   * goes through simpleRename with their own keyword.
   */
  private inner class ExasolAlterScript(elements: ElementAlteration<out ExasolScript>) : AlterProducer<ExasolScript>(elements) {

    override fun produceRename() = simpleRename("script")
  }

  private inner class ExasolAlterRole(elements: ElementAlteration<out ExasolRole>) : AlterProducer<ExasolRole>(elements) {

    override fun produceRename() = simpleRename("role")
  }

  private inner class ExasolAlterConnection(elements: ElementAlteration<out ExasolConnection>) : AlterProducer<ExasolConnection>(elements) {

    override fun produceRename() = simpleRename("connection")
  }
}
