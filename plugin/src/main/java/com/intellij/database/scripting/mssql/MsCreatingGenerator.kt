/*
 * Produces SQL Server DDL for creating database objects on top of the base creating generator.
 * createProducer sends alias types, table types, triggers, source-aware objects and default
 * constraints to dedicated inner producers, and every other element goes to the base. The
 * overridden make* methods build the column, default, identity, key and index fragments. Table and
 * column comments become sp_addextendedproperty calls at schema level. All output is appended to
 * the shared builder inside coding blocks.
 */
package com.intellij.database.scripting.mssql

import com.intellij.database.model.ModelFun
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.SequenceIdentity
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicTableColumn
import com.intellij.database.model.basic.BasicTableOrView
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.mssql.MsAliasType
import com.intellij.database.model.mssql.MsDefaultConstraint
import com.intellij.database.model.mssql.MsIndex
import com.intellij.database.model.mssql.MsKey
import com.intellij.database.model.mssql.MsSourceAware
import com.intellij.database.model.mssql.MsStoredColumn
import com.intellij.database.model.mssql.MsStoredTable
import com.intellij.database.model.mssql.MsTableOrView
import com.intellij.database.model.mssql.MsTableType
import com.intellij.database.model.mssql.MsTrigger
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptLocus
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingOptionStatic
import com.intellij.database.scripting.ScriptingTask

import java.math.BigInteger

class MsCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {
  /**
   * Indexes are never schema-qualified; every other element follows the base rule.
   */
  override fun canQualify(element: BasicElement) = element !is BasicIndex && super.canQualify(element)

  /**
   * Branch order decides the producer: an element that is both MsTrigger and MsSourceAware matches
   * the earlier MsTrigger branch and gets MsCreateTrigger.
   */
  override fun createProducer(element: BasicElement) =
    when (element) {
      is MsAliasType -> MsCreateAliasType(element)
      is MsTableType -> MsCreateTableType(element)
      is MsTrigger -> MsCreateTrigger(element)
      is MsSourceAware -> CreateSourceAware(element)
      is MsDefaultConstraint -> MsCreateDefaultConstraint(element)
      else -> super.createProducer(element)
    }

  override fun makeColumnSpecification(column: BasicLikeColumn): String? {
    var result: String?
    // a column named "timestamp" of the built-in timestamp type gets only its nullability
    if (column.name == "timestamp" && column.dataType.typeName == "timestamp" && !column.dataType.custom) {
      result = if (column.isNotNull) "not null" else "null"
    }
    else {
      // For other columns the base specification is kept, and a table column with a sequence
      // identity gets the identity suffix from makeIdentity appended to it.
      result = super.makeColumnSpecification(column)
      (column as? BasicTableColumn)?.sequenceIdentity?.let { q: SequenceIdentity? ->
        makeIdentity(q)?.let {
          result += it
        }
      }
    }
    return result
  }

  /**
   * If the column is a stored column whose default constraint has a name, the name is put in
   * front. For example, expression (0) with constraint DF_x gives "constraint DF_x default (0)".
   * CONSIDER_SURROGATE_NAMES decides which name ModelFun.name returns.
   */
  override fun makeDefault(column: BasicLikeColumn): String {
    var defaultSpec = "default " + column.defaultExpression
    val dc = (column as? MsStoredColumn)?.let { ModelFun.getDefaultConstraint(it) }
    val constraintName = dc?.let { ModelFun.name(dc, task.options.get(ScriptingOptionStatic.CONSIDER_SURROGATE_NAMES))?.let { naming.nameToScript(it) } }
    if (constraintName != null) defaultSpec = "constraint $constraintName $defaultSpec"
    return defaultSpec
  }

  /**
   * The leading space lets the result be appended straight onto a column specification. Seed 1
   * with increment 1 is the server default, so it becomes a bare " identity"; next 100 with
   * increment 5 becomes " identity(100, 5)".
   */
  internal fun makeIdentity(q: SequenceIdentity?) = when {
    q == null -> null
    q.next == BigInteger.ONE && q.increment == BigInteger.ONE -> " identity"
    else -> " identity(${q.next}, ${q.increment})"
  }

  override fun makeKeyWord(key: BasicKey): String {
    // A SQL Server primary key is clustered unless stated otherwise, so only nonclustered is
    // spelled out. A unique constraint is nonclustered unless stated otherwise, so only clustered
    // is spelled out.
    if (key is MsKey) return when {
      key.isPrimary -> {
        if (key.isClustering) "primary key" else "primary key nonclustered"
      }
      key.isClustering -> "unique clustered"
      else -> "unique"
    }

    return super.makeKeyWord(key)
  }

  override fun makeIndexWord(index: BasicIndex): String {
    if ((index as MsIndex).isUnique) {
      val table = index.likeTable
      // A unique index is treated as backing the primary key when the stored table has a primary
      // key with the same name. In that case clustered is implied and only nonclustered is
      // written.
      val primary = table is MsStoredTable && table.keys.has({ it.isPrimary && it.name == index.name })

      return when {
        primary -> if (index.isClustering) "unique index" else "unique nonclustered index"
        index.isClustering -> "unique clustered index"
        else -> "unique index"
      }
    }
    else {
      return when {
        index.isClustering -> "clustered index"
        else -> "index"
      }
    }
  }

  override fun generateTableComment(table: BasicTableOrView) {
    val name = table.name
    val mssqlName = name.quoteNameAsString()
    // The method writes nothing when there is no comment. The comment becomes an N'...' literal
    // with its single quotes doubled.
    val comment = table.comment?.quoteNameAsString() ?: return
    // Only tables and views are handled, and the kind word becomes the level-1 object type. The
    // property is attached under the schema returned by schema_name().
    when (table.kind) {
      ObjectKind.TABLE -> "TABLE"
      ObjectKind.VIEW -> "VIEW"
      else -> return
    }.let {
      // trimMargin strips everything up to each '|', so the statement starts on a fresh line
      // without indentation.
      coding {
        builder.append(
          ("\n              |declare @sn nvarchar(30)\n" +
          "              |set @sn = schema_name()\n" +
          "              |execute sp_addextendedproperty N'MS_Description', N$comment, N'SCHEMA', @sn, N'$it', N${mssqlName}\n              ")
            .trimMargin())
      }
    }
  }

  override fun generateColumnComment(column: BasicLikeColumn) {
    // The method stops silently if the table, either real name or the comment is missing. It adds
    // a COLUMN level-2 entry beneath the table or view.
    val table = column.likeTable ?: return
    val tableName = (table.realName ?: return).quoteNameAsString()
    val columnName = (column.realName ?: return).quoteNameAsString()
    val comment = column.comment?.quoteNameAsString() ?: return
    when (table.kind) {
      ObjectKind.TABLE -> "TABLE"
      ObjectKind.VIEW -> "VIEW"
      else -> return
    }.let {
      coding {
        builder.append(
          ("\n              |declare @sn nvarchar(30)\n" +
          "              |set @sn = schema_name()\n" +
          "              |execute sp_addextendedproperty N'MS_Description', N$comment, N'SCHEMA', @sn, N'$it', N${tableName}, N'COLUMN', N${columnName}\n              ")
            .trimMargin())
      }
    }
  }

  /**
   * Emitted after the creation of a disabled trigger, since creation leaves a trigger enabled.
   */
  override fun generateDisableTrigger(trigger: BasicTrigger) {
    val triggerName = currentScopeName(trigger)
    val tableName = currentScopeName(trigger.likeTable as MsTableOrView)
    coding {
      builder.append("disable trigger $triggerName on $tableName")
    }
  }

  /**
   * Turns text into a single-quoted SQL string literal; for example, O'Brien becomes 'O''Brien'.
   */
  private fun String.quoteNameAsString(): String = "'" + replace("'", "''") + "'"

  /**
   * Emits "create type <name> from <base type>", followed by " not null" when the alias type is
   * declared not null.
   */
  inner class MsCreateAliasType(element: MsAliasType) : CreateProducer<MsAliasType>(element) {
    override fun produce() {
      val name = currentScopeName(element)
      val type = element.dataType.specification
      var statement = "create type $name from $type"
      statement = statement + if (element.isNotNull) " not null" else ""
      coding { builder.append(statement) }
    }
  }

  inner class MsCreateTableType(element: MsTableType) : CreateProducer<MsTableType>(element) {
    /**
     * The columns, keys and checks are registered under the type's own operation, so they are
     * produced as members of it. produce writes only the header, using the IN_TABLE locus.
     */
    override fun register(root: Operation): Operation {
      val operation = super.register(root)
      element.columns.forEach { prepareElement(it, operation) }
      element.keys.forEach { prepareElement(it, operation) }
      element.checks.forEach { prepareElement(it, operation) }
      return operation
    }

    override fun produce() {
      val name = currentScopeName(element)
      coding(ScriptLocus.IN_TABLE) { builder.append("create type $name as table") }
    }
  }

  open inner class MsCreateDefaultConstraint(element: MsDefaultConstraint) : CreateProducer<MsDefaultConstraint>(element) {
    override fun produce() {
      // A separate "alter table ... add ... for <column>" is written only in the OUTSIDE locus. In
      // any other locus this producer writes nothing.
      if (locus == ScriptLocus.OUTSIDE) {
        coding {
          val column = element.column
          builder.append("alter table ${currentScopeName(column.likeTable!!)} add ${makeDefault(column)} for ${naming.nameToScript(column.name)}")
        }
      }
    }
  }

  inner class MsCreateTrigger(element: BasicTrigger) : CreateTrigger(element) {
    override fun produce() {
      (element as MsTrigger).let {
        // An encrypted trigger has no readable source, so only a placeholder comment is written in
        // its place.
        if (it.isEncrypted) generateEncryptedTrigger(it) else generateSourceAwareUsingSources(it)
        if (it.isDisabled) generateDisableTrigger(it)
      }
    }

    private fun generateEncryptedTrigger(trigger: MsTrigger) {
      coding {
        builder.append("-- trigger ${currentScopeName(trigger)} is encrypted")
      }
    }
  }
}
