/*
 * Builds PostgreSQL ALTER text, mostly renames, for elements changed between a source and a target
 * model state. createAlterProducer picks a producer from the runtime type of the source element
 * and hands every other type to the base generator. Each producer builds its rename text through
 * alterRename, alterParentRename or produceRenameAction. Constraints and type attributes are
 * renamed through their parent object. Any name that cannot be resolved is written as "???" with
 * an error comment, so the script still marks where data was missing.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.postgres.PostgresCheck
import com.intellij.database.model.postgres.PostgresCollation
import com.intellij.database.model.postgres.PostgresDefType
import com.intellij.database.model.postgres.PostgresDefTypeAttribute
import com.intellij.database.model.postgres.PostgresForeignDataWrapper
import com.intellij.database.model.postgres.PostgresForeignKey
import com.intellij.database.model.postgres.PostgresForeignServer
import com.intellij.database.model.postgres.PostgresIndex
import com.intellij.database.model.postgres.PostgresKey
import com.intellij.database.model.postgres.PostgresMatView
import com.intellij.database.model.postgres.PostgresRole
import com.intellij.database.model.postgres.PostgresRoutine
import com.intellij.database.model.postgres.PostgresRule
import com.intellij.database.model.postgres.PostgresSequence
import com.intellij.database.model.postgres.PostgresTrigger
import com.intellij.database.scripting.CodeTextBuilder
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Narrows creator and dropper to the Postgres generator types and adds Postgres rename syntax on
 * top of the base alter generator.
 */
open class PostgresAlterGenerator(
  context: ScriptingContext,
  task: ScriptingTask,
  override val creator: PostgresCreatingGenerator,
  override val dropper: PostgresDropGenerator,
) : PostgresBaseAlterGenerator(context, task, creator, dropper) {

  /**
   * The branches are tested top to bottom, so an element that matches more than one listed type
   * gets the first matching producer. cast hands the alteration over typed to the matched element.
   * Elements of any other type fall through to the base producer.
   */
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
    val element = elements.sourceElement
    return when (element) {
      is PostgresSequence -> PostgresAlterSequence(cast(elements, element))
      is PostgresDefType -> PostgresAlterDefType(cast(elements, element))
      is PostgresDefTypeAttribute -> PostgresAlterDefTypeAttribute(cast(elements, element))
      is PostgresCheck -> PostgresAlterCheck(cast(elements, element))
      is PostgresKey -> PostgresAlterKey(cast(elements, element))
      is PostgresForeignKey -> PostgresAlterForeignKey(cast(elements, element))
      is PostgresIndex -> PostgresAlterIndex(cast(elements, element))
      is PostgresRule -> PostgresAlterRule(cast(elements, element))
      is PostgresTrigger -> PostgresAlterTrigger(cast(elements, element))
      is PostgresMatView -> PostgresAlterMatView(cast(elements, element))
      is PostgresRoutine -> PostgresAlterRoutine(cast(elements, element))
      is PostgresCollation -> PostgresAlterCollation(cast(elements, element))
      is PostgresForeignDataWrapper -> PostgresAlterForeignDataWrapper(cast(elements, element))
      is PostgresForeignServer -> PostgresAlterForeignServer(cast(elements, element))
      is PostgresRole -> PostgresAlterRole(cast(elements, element))
      else -> super.createAlterProducer(elements)
    }
  }

  private inner class PostgresAlterSequence(elements: ElementAlteration<out PostgresSequence>) : AlterSequence<PostgresSequence>(elements) {
    override fun produceRename() = alterRename(this, "sequence")
  }

  private inner class PostgresAlterDefType(elements: ElementAlteration<out PostgresDefType>) : AlterProducer<PostgresDefType>(elements) {
    override fun produceRename() = alterRename(this, "type")
  }

  private inner class PostgresAlterDefTypeAttribute(elements: ElementAlteration<out PostgresDefTypeAttribute>) : AlterProducer<PostgresDefTypeAttribute>(elements) {
    override fun produceRename() = alterParentRename(this, "type", "attribute")
  }

  private inner class PostgresAlterCheck(elements: ElementAlteration<out PostgresCheck>) : AlterCheck<PostgresCheck>(elements) {
    /**
     * Forcing hasRename to true marks constraint renames as supported here. The text comes from
     * alterParentRename with the owning table as scope.
     */
    override fun hasRename(): Boolean = true
    override fun produceRename() = alterParentRename(this, "table", "constraint")
  }

  private inner class PostgresAlterKey(elements: ElementAlteration<out PostgresKey>) : AlterKey<PostgresKey>(elements) {
    override fun hasRename(): Boolean = true
    override fun produceRename() = alterParentRename(this, "table", "constraint")
  }

  private inner class PostgresAlterForeignKey(elements: ElementAlteration<out PostgresForeignKey>) : AlterForeignKey<PostgresForeignKey>(elements) {
    override fun hasRename(): Boolean = true
    override fun produceRename() = alterParentRename(this, "table", "constraint")
  }

  private inner class PostgresAlterIndex(elements: ElementAlteration<out PostgresIndex>) : AlterIndex<PostgresIndex>(elements) {
    /**
     * Indexes are renamed directly with the index keyword and are not scoped through their table.
     */
    override fun hasRename(): Boolean = true
    override fun produceRename() = alterRename(this, "index")
  }

  private inner class PostgresAlterRule(elements: ElementAlteration<out PostgresRule>) : AlterProducer<PostgresRule>(elements) {
    override fun produceRename() = alterRename(this, "rule")
  }

  private inner class PostgresAlterTrigger(elements: ElementAlteration<out PostgresTrigger>) : AlterTrigger<PostgresTrigger>(elements) {
    override fun produceRename() = alterRename(this, "trigger")
  }

  private inner class PostgresAlterMatView(elements: ElementAlteration<out PostgresMatView>) : AlterView<PostgresMatView>(elements) {
    /**
     * Materialized views pass the keyword table to alterRename rather than view.
     */
    override fun produceRename() = alterRename(this, "table")
  }

  /**
   * Unlike the other producers, this one is internal, so it can be used outside this class within
   * the module. Its rename goes through produceRenameAction inside a coding block instead of a
   * keyword-based helper.
   */
  internal inner class PostgresAlterRoutine(elements: ElementAlteration<out PostgresRoutine>) : AlterRoutine<PostgresRoutine>(elements) {
    override fun produceRename() = coding { produceRenameAction(this) }
  }

  private inner class PostgresAlterCollation(elements: ElementAlteration<out PostgresCollation>) : AlterProducer<PostgresCollation>(elements) {
    override fun produceRename() = alterRename(this, "collation")
  }

  private inner class PostgresAlterForeignDataWrapper(elements: ElementAlteration<out PostgresForeignDataWrapper>) : AlterProducer<PostgresForeignDataWrapper>(elements) {
    override fun produceRename() = alterRename(this, "foreign data wrapper")
  }

  private inner class PostgresAlterForeignServer(elements: ElementAlteration<out PostgresForeignServer>) : AlterProducer<PostgresForeignServer>(elements) {
    override fun produceRename() = alterRename(this, "server")
  }

  private inner class PostgresAlterRole(elements: ElementAlteration<out PostgresRole>) : AlterProducer<PostgresRole>(elements) {
    override fun produceRename() = alterRename(this, "role")
  }

  /**
   * Emits "alter <ptype> <parent> rename <ctype> <old> to <new>" and ends the line only after the
   * new name. For example, a key renamed from pk_a to pk_b yields "alter table <parent scope name>
   * rename constraint pk_a to pk_b". If the element has no parent, "???" replaces the parent with
   * an "unknown type" comment. A missing old or new name gets "unknown name" in the same way.
   */
  private fun alterParentRename(producer: AlterProducer<*>, ptype: String, ctype: String) = coding{
    builder.append("alter $ptype ")
    builder.appendOrErr(producer.element.parent?.let { currentScopeName(it) }, false) { "unknown type" }
    builder.append(" rename $ctype ")
    builder.appendOrErr(producer.fromName()?.nameToScript, false) { "unknown name" }
    builder.append(" to ")
    builder.appendOrErr(producer.toName()?.nameToScript, true) { "unknown name" }
  }

  // Appends the text, or a "???" placeholder with the error as a comment when the text is missing
  private inline fun CodeTextBuilder.appendOrErr(text: String?, eoln: Boolean, error: () -> String) {
    // Because the function is inline and error is a lambda, the error message is built only when
    // text is null.
    if (text == null) append("???", eoln = eoln, comment = error()) else append(text, eoln = eoln)
  }

  /**
   * A null receiver or any kind other than FOREIGN_TABLE yields "table", so only foreign tables
   * get the "foreign table" term.
   */
  override fun BasicLikeTable?.getTableTerm(): String {
    return if (this?.kind == ObjectKind.FOREIGN_TABLE) "foreign table" else "table"
  }
}
