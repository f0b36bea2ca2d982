/*
 * Builds SQL Server alteration scripts. createAlterProducer looks at the source element of each
 * alteration and picks a producer subclass for its kind. Any kind it does not list goes to the
 * base generator. Most producers override only renaming, which spRename writes as an exec
 * sp_rename call with the old scope-qualified name, the new name and a type argument. The schema
 * producer reports canRename as false and runs a shared rename action instead. The column producer
 * also writes type, nullability, default and sequence-identity changes in a fixed order, each
 * inside its own coding block.
 */
package com.intellij.database.scripting.mssql

import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.mssql.MsAliasType
import com.intellij.database.model.mssql.MsCheck
import com.intellij.database.model.mssql.MsDatabase
import com.intellij.database.model.mssql.MsDefaultConstraint
import com.intellij.database.model.mssql.MsForeignKey
import com.intellij.database.model.mssql.MsIndex
import com.intellij.database.model.mssql.MsKey
import com.intellij.database.model.mssql.MsRoutine
import com.intellij.database.model.mssql.MsSchema
import com.intellij.database.model.mssql.MsSequence
import com.intellij.database.model.mssql.MsSynonym
import com.intellij.database.model.mssql.MsTable
import com.intellij.database.model.mssql.MsTableColumn
import com.intellij.database.model.mssql.MsTableType
import com.intellij.database.model.mssql.MsTrigger
import com.intellij.database.model.mssql.MsView
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * The creating and dropping generators come in as overridden properties, so the base class works
 * with the SQL Server versions of both.
 */
class MsAlterGenerator(
  context: ScriptingContext, task: ScriptingTask,
  override val creator: MsCreatingGenerator,
  override val dropper: MsDropGenerator) : BaseAlterGenerator(context, task) {

  /**
   * The branches are tested from top to bottom, so an element matching more than one listed type
   * would be handled by the earliest branch. Each cast narrows the alteration to the element type
   * that its producer needs.
   */
  override fun createAlterProducer(elements: ElementAlteration<*>): BaseAlterGenerator.AlterProducer<*> {
    val element = elements.sourceElement
    return when (element) {
      is MsDatabase -> MsAlterDatabase(elements.cast(element))
      is MsSchema -> MsAlterSchema(elements.cast(element))
      is MsSequence -> MsAlterSequence(elements.cast(element))
      is MsSynonym -> MsAlterSynonym(elements.cast(element))
      is MsRoutine -> MsAlterRoutine(elements.cast(element))
      is MsIndex -> MsAlterIndex(elements.cast(element))
      is MsKey -> MsAlterKey(elements.cast(element))
      is MsForeignKey -> MsAlterForeignKey(elements.cast(element))
      is MsCheck -> MsAlterCheck(elements.cast(element))
      is MsDefaultConstraint -> MsAlterDefaultConstraint(elements.cast(element))
      is MsTrigger -> MsAlterTrigger(elements.cast(element))
      is MsView -> MsAlterView(elements.cast(element))
      is MsTable -> MsAlterTable(elements.cast(element))
      is MsTableColumn -> MsAlterTableColumn(elements.cast(element))
      is MsAliasType -> MsAlterAliasType(elements.cast(element))
      is MsTableType -> MsAlterTableType(elements.cast(element))
      else -> super.createAlterProducer(elements)
    }
  }

  /**
   * Writes the rename call in parts. First "exec sp_rename", the old name as a SQL string and a
   * comma stay on one line. Then the new name, scripted by naming. Last, when a type is given, a
   * comma and that type as a SQL string. For a table the result reads as exec sp_rename with the
   * old name, the new name and OBJECT.
   */
  private fun spRename(producer: BaseAlterGenerator.AlterProducer<*>, type: String?) {
    coding {
      producer.apply {
        builder.append("exec sp_rename " + getSqlString(currentScopeName(element, fromNameOpt())) + ", ", eoln = false)
      }
      // text stays null when the producer has no target name, and appendOrErr then records
      // "unknown name" in place of a name.
      var text: String? = null
      producer.toName()?.let {
        text = naming.nameToScript(it)
      }
      // the type argument follows on the same line, so end the line only without it
      builder.appendOrErr(text, type == null) { "unknown name" }
      type?.let {
        builder.phrase(",", getSqlString(type))
      }
    }
  }

  private inner class MsAlterTable(elements: ElementAlteration<out MsTable>) : BaseAlterGenerator.AlterTable<MsTable>(elements) {
    /**
     * Tables, views, routines, table types, sequences, triggers, keys, checks and foreign keys all
     * pass OBJECT as the rename type.
     */
    override fun produceRename() = spRename(this, "OBJECT")
  }

  private inner class MsAlterView(elements: ElementAlteration<out MsView>) : BaseAlterGenerator.AlterView<MsView>(elements) {
    override fun produceRename() = spRename(this, "OBJECT")
  }

  private inner class MsAlterRoutine(elements: ElementAlteration<out MsRoutine>) : BaseAlterGenerator.AlterRoutine<MsRoutine>(elements) {
    override fun produceRename() = spRename(this, "OBJECT")
  }

  private inner class MsAlterAliasType(elements: ElementAlteration<out MsAliasType>) : BaseAlterGenerator.AlterProducer<MsAliasType>(elements) {
    /**
     * Alias types pass USERDATATYPE, the only producer here that uses that type argument.
     */
    override fun produceRename() = spRename(this, "USERDATATYPE")
  }

  private inner class MsAlterTableType(elements: ElementAlteration<out MsTableType>) : BaseAlterGenerator.AlterProducer<MsTableType>(elements) {
    override fun produceRename() = spRename(this, "OBJECT")
  }

  private inner class MsAlterSequence(elements: ElementAlteration<out MsSequence>) : BaseAlterGenerator.AlterSequence<MsSequence>(elements) {
    override fun produceRename() = spRename(this, "OBJECT")
  }

  private inner class MsAlterSynonym(elements: ElementAlteration<out MsSynonym>) : BaseAlterGenerator.AlterSynonym<MsSynonym>(elements) {
    /**
     * hasRename is forced to true here, as it also is for indexes, keys, foreign keys, checks and
     * default constraints.
     */
    override fun hasRename() = true

    override fun produceRename() = spRename(this, "OBJECT")
  }

  private inner class MsAlterIndex(elements: ElementAlteration<out MsIndex>) : BaseAlterGenerator.AlterIndex<MsIndex>(elements) {
    override fun hasRename() = true

    /**
     * Index renames pass INDEX rather than OBJECT.
     */
    override fun produceRename() = spRename(this, "INDEX")
  }

  private inner class MsAlterKey(elements: ElementAlteration<out MsKey>) : BaseAlterGenerator.AlterKey<MsKey>(elements) {
    override fun hasRename() = true

    override fun produceRename() = spRename(this, "OBJECT")
  }

  private inner class MsAlterForeignKey(elements: ElementAlteration<out MsForeignKey>)
    : BaseAlterGenerator.AlterForeignKey<MsForeignKey>(elements) {
    override fun hasRename() = true

    override fun produceRename() = spRename(this, "OBJECT")
  }

  private inner class MsAlterCheck(elements: ElementAlteration<out MsCheck>) : BaseAlterGenerator.AlterCheck<MsCheck>(elements) {
    override fun hasRename() = true

    override fun produceRename() = spRename(this, "OBJECT")
  }

  private inner class MsAlterDefaultConstraint(elements: ElementAlteration<out MsDefaultConstraint>) :
    BaseAlterGenerator.AlterColumniation<MsDefaultConstraint>(elements) {
    override fun hasRename() = true

    override fun produceRename() = spRename(this, "OBJECT")
  }

  private inner class MsAlterTrigger(elements: ElementAlteration<out MsTrigger>) : BaseAlterGenerator.AlterTrigger<MsTrigger>(elements) {
    override fun produceRename() = spRename(this, "OBJECT")
  }

  inner class MsAlterSchema(elements: ElementAlteration<out MsSchema>) : BaseAlterGenerator.AlterSchema<MsSchema>(elements) {
    /**
     * canRename returns false, yet produceRename still writes the rename through
     * renameSchemaAction rather than through spRename.
     */
    override fun canRename() = false

    override fun produceRename() {
      coding(action = renameSchemaAction())
    }
  }

  private inner class MsAlterDatabase(elements: ElementAlteration<out MsDatabase>)
    : BaseAlterGenerator.AlterDatabase<MsDatabase>(elements) {
    /**
     * Database renames pass DATABASE as the type argument.
     */
    override fun produceRename() = spRename(this, "DATABASE")
  }

  inner class MsAlterTableColumn(elements: ElementAlteration<out MsTableColumn>) : BaseAlterGenerator.AlterTableColumn<MsTableColumn>(elements) {
    /**
     * Evaluated once, at construction, by comparing the source and target columns'
     * sequenceIdentity values.
     */
    val isAlterSeqIdentity = element.sequenceIdentity != to.sequenceIdentity

    /**
     * Without the extra check, a column whose only change is its sequence identity would count as
     * empty and produce nothing.
     */
    override fun isEmpty(): Boolean {
      return super.isEmpty() && !isAlterSeqIdentity
    }

    /**
     * Column renames pass COLUMN, which tells sp_rename to read the old name as a column name.
     */
    override fun produceRename() = spRename(this, "COLUMN")

    /**
     * The steps run in a fixed order: rename, comment, type, default, identity. A nullability
     * change goes through produceAlterType, so a change of type, nullability or both emits a
     * single alterTypeAction.
     */
    override fun produce() {
      if (isAnyRename()) produceRename()
      if (isAlterComment) produceAlterComment()
      if (isAlterType || isAlterNullable) produceAlterType()
      if (isAlterDefault) produceAlterDefault()
      if (isAlterSeqIdentity) produceAlterSeqIdentity()
    }

    private fun produceAlterSeqIdentity() {
      coding(action = seqIdentityAction())
    }

    override fun produceAlterType() {
      coding(action = alterTypeAction())
    }

    /**
     * Example: a source default of 0 with a target default of 1 writes a drop and then an add. A
     * target default of null writes only the drop, and a null source default writes only the add.
     */
    override fun produceAlterDefault() {
      // An existing default is dropped first; a non-null target default is then added.
      if (element.defaultExpression != null) produceDropDefault()
      if (to.defaultExpression != null) produceAddDefault()
    }

    private fun produceAddDefault() {
      coding(action = addDefaultAction())
    }

    private fun produceDropDefault() {
      coding(action = dropDefaultAction())
    }
  }
}
