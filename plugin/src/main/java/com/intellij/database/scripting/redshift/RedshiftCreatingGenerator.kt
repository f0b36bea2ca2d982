/*
 * Generates Redshift-specific CREATE script text by extending the Postgres-base generator.
 * createProducer sends users, external schemas and like-columns to Redshift producers, and
 * makeTableHeaderFooter pairs a header with a footer chosen by table type. Local tables get
 * backup, distribution and sort-key clauses, while external tables get partition, row format,
 * storage and table-property clauses. findProperty parses serde property strings as key=value
 * pairs, which decides between a delimited row format and an explicit serde clause. Column
 * definitions from the base class gain encoding and distkey suffixes for local table columns.
 */
package com.intellij.database.scripting.redshift

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.postgresbase.PostgresBaseRoutine
import com.intellij.database.model.properties.RedshiftExternalTableStorageType
import com.intellij.database.model.properties.RedshiftTableBackupMode
import com.intellij.database.model.properties.RedshiftTableDistStyle
import com.intellij.database.model.redshift.RedshiftExternalSchema
import com.intellij.database.model.redshift.RedshiftExternalTable
import com.intellij.database.model.redshift.RedshiftExternalTableColumn
import com.intellij.database.model.redshift.RedshiftTable
import com.intellij.database.model.redshift.RedshiftTableColumn
import com.intellij.database.model.redshift.RedshiftUser
import com.intellij.database.model.redshift.hasInterleavedSortKey
import com.intellij.database.model.redshift.isDefaultEncoding
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.HeaderFooter
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import com.intellij.database.scripting.phrase
import com.intellij.database.scripting.postgres.PostgresBaseCreatingGenerator
import com.intellij.openapi.util.text.StringUtil

class RedshiftCreatingGenerator(context: ScriptingContext, task: ScriptingTask)
  : PostgresBaseCreatingGenerator(context, task) {
  inner class RsCreateUser(element: RedshiftUser) : BaseCreatingGenerator.CreateProducer<RedshiftUser>(element) {
    override fun produce() {
      coding { code(phrase("create user", naming.nameToScript(element.name))) }
      // Each config entry becomes its own alter user statement after the create, in the order of
      // element.config.
      for (param in element.config) coding { code(phrase("alter user", naming.nameToScript(element.name), "set", param)) }
    }
  }

  inner class RsCreateExternalSchema(element: RedshiftExternalSchema)
    : BaseCreatingGenerator.CreateProducer<RedshiftExternalSchema>(element) {
    override fun produce() {
      // Both the database and the IAM role must be present; if either is null, no from clause is
      // emitted at all.
      if (element.database != null && element.iamRole != null) {
        coding {
          code(phrase("from data catalog database", getSqlString(element.database!!),
                      "iam_role", getSqlString(element.iamRole!!)))
        }
      }
    }
  }

  private inner class RsCreateLikeColumn(column: BasicLikeColumn)
    : BaseCreatingGenerator.CreateLikeColumn(column) {

    override fun produce() {
      // External table columns with a nonzero partitionKeyOrder are skipped here because
      // externalTableFooter writes them in the partitioned by clause, so emitting them here would
      // list the column twice.
      element.run { if (this !is RedshiftExternalTableColumn || partitionKeyOrder == 0) super.produce() }
    }
  }

  override fun createProducer(element: BasicElement) =
    when (element) {
      is RedshiftUser -> RsCreateUser(element)
      is RedshiftExternalSchema -> RsCreateExternalSchema(element)
      is BasicLikeColumn -> RsCreateLikeColumn(element)
      else -> super.createProducer(element)
    }

  override fun getVolatilityKind(f: PostgresBaseRoutine) =
    f.volatilityKind?.name?.lowercase()

  override fun elementKindNameForCreate(element: BasicElement) =
    when (element.kind) {
      ObjectKind.FOREIGN_TABLE -> "external table"
      ObjectKind.EXTERNAL_SCHEMA -> "external schema"
      else -> super.elementKindNameForCreate(element)
    }

  override fun makeTableHeaderFooter(table: BasicTable) = HeaderFooter(tableHeader(table), tableFooter(table))

  private fun tableHeader(table: BasicTable) =
    if (table is RedshiftExternalTable) externalTableHeader(table) else super.makeTableHeaderFooter(table).header

  private fun externalTableHeader(table: RedshiftExternalTable) =
    phrase(createOrReplace(table.kind),
           elementKindNameForCreate(table),
           naming.nameToScript(table.schemaName!!) + '.' + naming.nameToScript(table.name))

  private fun tableFooter(table: BasicTable): String = when (table) {
    is RedshiftTable -> localTableFooter(table)
    is RedshiftExternalTable -> externalTableFooter(table)
    else -> ""
  }

  private fun localTableFooter(table: RedshiftTable): String {
    val sb = StringBuilder()

    // Backup and diststyle clauses are written only when the values differ from ON and EVEN, so a
    // table with default settings produces neither clause.
    if (table.backupMode != RedshiftTableBackupMode.ON) {
      sb.append("backup no\n")
    }

    val distStyle = table.distStyle
    if (distStyle != RedshiftTableDistStyle.EVEN) {
      sb.append("diststyle ").append(distStyle.name.lowercase()).append('\n')
    }

    // Columns with sortKeyOrder 0 are not part of the key. Sorting by absolute value places an
    // order of -2 between 1 and 3, so the sign does not affect position.
    val sortedColumns = table.columns.filter { it.sortKeyOrder != 0 }.sortedBy { Math.abs(it.sortKeyOrder) }
    if (sortedColumns.isEmpty()) {
      return sb.toString()
    }

    if (table.hasInterleavedSortKey()) sb.append("interleaved ")
    sb.append("sortkey(")
    sortedColumns.forEachIndexed { idx, col ->
      if (idx != 0) sb.append(", ")
      sb.append(naming.nameToScript(col.name))
    }
    sb.append(")\n")

    return sb.toString()
  }

  private fun externalTableFooter(table: RedshiftExternalTable): String {
    // With UNKNOWN storage, the footer must spell out inputformat, outputformat and location. If
    // any of them is null, the non-null assertions further down would throw, so a comment line is
    // returned instead.
    if (table.storageType == RedshiftExternalTableStorageType.UNKNOWN &&
        listOf(table.inputFormat, table.outputFormat, table.location).any { it === null }) {
      return "-- unable to generate footer: broken storage attributes"
    }

    val sb = StringBuilder()
    val partitionKeys = table.columns
      .filter { it.partitionKeyOrder != 0 }
      .sortedBy { it.partitionKeyOrder }
    if (partitionKeys.isNotEmpty()) {
      sb.append("partitioned by (")
        .append(partitionKeys.joinToString(", ") { naming.nameToScript(it.name) + ' ' + script(it.dataType) })
        .append(")\n")
    }

    val fieldDelimiter = findProperty(table.serdeProperties, "field.delim")
    val serializationFormat = findProperty(table.serdeProperties, "serialization.format")

    // A delimited row format is used only for LazySimpleSerDe when field.delim is present and
    // equals serialization.format. For example, if both are "|", the result is "fields terminated
    // by '|'". Otherwise the serde name and its raw properties are written.
    sb.append(if (table.serializationLib == "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe" && fieldDelimiter != null && fieldDelimiter == serializationFormat) {
      generateRowFormat(table, fieldDelimiter)
    }
    else {
      generateSerDeRowFormat(table)
    })
    sb.append("stored as\n")

    if (table.storageType == RedshiftExternalTableStorageType.UNKNOWN) {
      sb.append("inputformat ").append(getSqlString(table.inputFormat!!)).append('\n')
      sb.append("outputformat ").append(getSqlString(table.outputFormat!!)).append('\n')
      sb.append("location ").append(getSqlString(table.location!!)).append('\n')
    }
    else {
      // Known storage types carry their own clause text in sqlDefinition.
      sb.append(table.storageType.sqlDefinition).append('\n')
    }

    val props = table.props
    if (props.isNotEmpty()) {
      // Unlike the earlier clauses, no newline follows, so the footer ends right after the closing
      // parenthesis.
      sb.append("table properties (").append(props.joinToString()).append(')')
    }

    return sb.toString()
  }

  private fun generateRowFormat(table: RedshiftExternalTable, fieldDelimiter: String) =
    buildString {
      val lineDelimiter = findProperty(table.serdeProperties, "line.delim")
      append("row format delimited\n")
        .append("fields terminated by '${fieldDelimiter}'\n")
      if (lineDelimiter != null) {
        append("lines terminated by '${lineDelimiter}'\n")
      }
    }

  private fun generateSerDeRowFormat(table: RedshiftExternalTable) =
    buildString {
      append("row format serde '${table.serializationLib}'\n")
      if (!table.serdeProperties.isEmpty()) {
        append("with serdeproperties(").append(table.serdeProperties.joinToString()).append(")\n")
      }
    }

  private fun findProperty(properties: List<String>, key: String): String? {
    // Each entry is split on '=' outside quotes, and each part is trimmed and stripped of single
    // quotes. Entries that do not split into exactly two parts are ignored, and the first matching
    // key wins. Example: "'field.delim'='|'" becomes ["field.delim", "|"], so a lookup of
    // field.delim returns "|".
    return properties.map {
      StringUtil.splitHonorQuotes(it, '=').map { prop -> StringUtil.unquoteString(prop.trim(), '\'') }
    }
      .filter { it.size == 2 }
      .find { it.first() == key }
      ?.last()
  }

  override fun makeColumnDefinition(column: BasicLikeColumn): String? {
    // A null from the base class means there is no definition, and it is passed on unchanged.
    val def = super.makeColumnDefinition(column) ?: return null
    return buildString {
      append(def)
      // Only local Redshift table columns get suffixes; other columns keep the base definition.
      if (column !is RedshiftTableColumn) return@buildString

      // The encode clause is omitted when the column uses the default encoding.
      if (!column.isDefaultEncoding()) append(" encode ${column.encoding}")
      if (column.isDistKey) append(" distkey")
    }
  }
}
