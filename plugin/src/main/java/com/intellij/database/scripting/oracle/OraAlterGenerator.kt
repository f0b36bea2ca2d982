/*
 * Builds Oracle ALTER script text for model changes. createAlterProducer looks at the source
 * element of each alteration and picks a matching producer; other element kinds go to the base
 * generator. Most producers only override rename handling, and the column producer also drives its
 * own produce step. All text is written to the builder inside coding blocks, through three shared
 * rename shapes: "rename X to Y", "alter <type> X rename to Y" and "alter table ... rename
 * constraint X to Y". A missing old or new name is reported through appendOrErr and does not stop
 * the rest of the statement.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.oracle.OraCheck
import com.intellij.database.model.oracle.OraConstraint
import com.intellij.database.model.oracle.OraForeignKey
import com.intellij.database.model.oracle.OraIndex
import com.intellij.database.model.oracle.OraKey
import com.intellij.database.model.oracle.OraSchema
import com.intellij.database.model.oracle.OraSequence
import com.intellij.database.model.oracle.OraSynonym
import com.intellij.database.model.oracle.OraTable
import com.intellij.database.model.oracle.OraTableColumn
import com.intellij.database.model.oracle.OraTablespace
import com.intellij.database.model.oracle.OraTrigger
import com.intellij.database.model.oracle.OraView
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

open class OraAlterGenerator(
  context: ScriptingContext,
  task: ScriptingTask,
  override val creator: OraCreatingGenerator,
  override val dropper: OraDropGenerator
) : BaseAlterGenerator(context, task) {
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
  // The first matching branch wins, so an element that matches several of these types gets the
  // producer of the earliest one.
  return when (val element = elements.sourceElement) {
      is OraSchema -> OraAlterSchema(cast(elements, element))
      is OraSequence -> OraAlterSequence(cast(elements, element))
      is OraSynonym -> OraAlterSynonym(cast(elements, element))
      is OraView -> OraAlterView(cast(elements, element))
      is OraTable -> OraAlterTable(cast(elements, element))
      is OraIndex -> OraAlterIndex(cast(elements, element))
      is OraForeignKey -> OraAlterForeignKey(cast(elements, element))
      is OraKey -> OraAlterKey(cast(elements, element))
      is OraCheck -> OraAlterCheck(cast(elements, element))
      is OraTrigger -> OraAlterTrigger(cast(elements, element))
      is OraTableColumn -> OraAlterTableColumn(cast(elements, element))
      is OraTablespace -> OraAlterTablespace(cast(elements, element))
      else -> super.createAlterProducer(elements)
    }
  }

  private inner class OraAlterSchema(elements: ElementAlteration<out OraSchema>) : AlterSchema<OraSchema>(elements) {
    // Oracle schemas are users and cannot be renamed
    override fun produceRename() = coding {
      // The value passed is null, so the error message is always written in place of a rename
      // statement.
      builder.appendOrErr(null, true) { "schema rename is not supported" }
    }

    /**
     * Reports to the base producer that schema renames are impossible, which matches produceRename
     * above.
     */
    override fun canRename(): Boolean = false
  }

  private inner class OraAlterTableColumn(elements: ElementAlteration<out OraTableColumn>) : AlterTableColumn<OraTableColumn>(elements) {
    /**
     * Rename is emitted first because produceAlterNDT names the column by toName(), so the modify
     * clause must refer to the name the column has after the rename.
     */
    override fun produce() {
      if (isAnyRename()) {
        produceRename()
      }
      if (isAlterComment) {
        produceAlterComment()
      }
      if (isAlterDefault || isAlterType || isAlterNullable) {
        produceAlterNDT()
      }
    }

    // default, data type and nullability are changed by a single "modify" clause
    private fun produceAlterNDT() = coding {
      // The statement targets the column's owning table, taken from element.table.
      alterTable(element.table)
      builder.append(" modify ", eoln = false)
      // The column's new name is followed by what changed of type, default and nullability; a
      // removed default is written as "default null". "unknown name" is reported when the target
      // name is null.
      builder.appendOrErr(toName()?.let { naming.nameToScript(it) }, false) { "unknown name" }
      // Only the changed parts get a value. For example, if the type and nullability changed but
      // the default did not, the words are the new data type and then "not null" (or "null"), with
      // nothing for the default.
      builder.words(if (isAlterType) script(to.dataType) else null,
                    if (isAlterDefault) "default " + (to.defaultExpression ?: "null") else null,
                    if (isAlterNullable) if (to.isNotNull) "not null" else "null" else null)
    }

    override fun produceRename() = coding {
      alterTable(element.table)
      builder.append(" rename column ", eoln = false)
      // The old and new names are checked separately, so each missing one gets its own message
      // ("unknown name" or "unknown new name").
      builder.appendOrErr(fromName()?.let { naming.nameToScript(it) }, false) { "unknown name" }
      builder.append(" to ", eoln = false)
      builder.appendOrErr(toName()?.let { naming.nameToScript(it) }, true) { "unknown new name" }
    }
  }

  private inner class OraAlterSequence(elements: ElementAlteration<out OraSequence>) : AlterSequence<OraSequence>(elements) {
    /**
     * Sequences, views, tables and synonyms all use the plain "rename old to new" form.
     */
    override fun produceRename() = simpleRename(this@OraAlterSequence)
  }

  private inner class OraAlterView(elements: ElementAlteration<out OraView>) : AlterView<OraView>(elements) {
    override fun produceRename() = simpleRename(this@OraAlterView)
  }

  private inner class OraAlterTable(elements: ElementAlteration<out OraTable>) : AlterTable<OraTable>(elements) {
    override fun produceRename() = simpleRename(this@OraAlterTable)
  }

  private inner class OraAlterIndex(elements: ElementAlteration<out OraIndex>) : AlterIndex<OraIndex>(elements) {
    /**
     * Always reports a possible rename, so index renames go through produceRename here.
     */
    override fun hasRename() = true
    override fun produceRename() = alterRename(this@OraAlterIndex, "index")
  }

  private inner class OraAlterTrigger(elements: ElementAlteration<out OraTrigger>) : AlterTrigger<OraTrigger>(elements) {
    override fun produceRename() = alterRename(this@OraAlterTrigger, "trigger")
  }

  /**
   * Extends AlterProducer directly, so renaming is the only change this class overrides.
   */
  private inner class OraAlterTablespace(elements: ElementAlteration<out OraTablespace>) : AlterProducer<OraTablespace>(elements) {
    override fun produceRename() = alterRename(this@OraAlterTablespace, "tablespace")
  }

  private inner class OraAlterForeignKey(elements: ElementAlteration<out OraForeignKey>) : AlterForeignKey<OraForeignKey>(elements) {
    /**
     * As with indexes, foreign keys, keys and checks always report a possible rename and use the
     * constraint rename form.
     */
    override fun hasRename() = true
    override fun produceRename() = alterRenameConstraint(this@OraAlterForeignKey)
  }

  private inner class OraAlterKey(elements: ElementAlteration<out OraKey>) : AlterKey<OraKey>(elements) {
    override fun hasRename() = true
    override fun produceRename() = alterRenameConstraint(this@OraAlterKey)
  }

  private inner class OraAlterCheck(elements: ElementAlteration<out OraCheck>) : AlterCheck<OraCheck>(elements) {
    override fun hasRename() = true
    override fun produceRename() = alterRenameConstraint(this@OraAlterCheck)
  }

  private inner class OraAlterSynonym(elements: ElementAlteration<out OraSynonym>) : AlterSynonym<OraSynonym>(elements) {
    /**
     * Public synonyms report no rename; only other synonyms go through simpleRename.
     */
    override fun hasRename() = !isPublicSynonym(element)
    override fun produceRename() = simpleRename(this@OraAlterSynonym)
  }

  private fun alterRenameConstraint(producer: AlterProducer<out OraConstraint>) = coding {
    // likeTable gives the table that owns the constraint, because Oracle renames constraints
    // through ALTER TABLE.
    alterTable(producer.element.likeTable)
    builder.append(" rename constraint ", eoln = false)
    builder.appendOrErr(producer.fromName()?.let { naming.nameToScript(it) }, false) { "unknown name" }
    builder.append(" to ", eoln = false)
    builder.appendOrErr(producer.toName()?.let { naming.nameToScript(it) }, true) { "unknown name" }
  }

  private fun simpleRename(producer: AlterProducer<*>) = coding {
    // The old name comes from currentScopeName with the optional source name, and the new one from
    // toName(). For example, renaming V1 to V2 gives "rename V1 to V2".
    builder.words("rename", currentScopeName(producer.element, producer.fromNameOpt()), "to ")
    builder.appendOrErr(producer.toName()?.let { naming.nameToScript(it) }, true) { "unknown new name" }
  }

  private fun alterRename(producer: AlterProducer<*>, type: String) = coding {
    // The type word is placed after "alter". For example, with "index", old name I1 and new name
    // I2, the result is "alter index I1 rename to I2".
    builder.words("alter", type, currentScopeName(producer.element, producer.fromNameOpt()), "rename to ")
    builder.appendOrErr(producer.toName()?.let { naming.nameToScript(it) }, true) { "unknown name" }
  }
}
