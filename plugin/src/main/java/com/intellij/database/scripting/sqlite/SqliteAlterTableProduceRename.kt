/*
 * Writes a SQLite table rename: the alter-table prefix for the old name, then " rename to " and
 * the new scripted name, or a flagged placeholder when the new name is unknown.
 */
package com.intellij.database.scripting.sqlite

internal class SqliteAlterTableProduceRename(private val table: SqliteAlterGenerator.SqliteAlterTable) : () -> Unit {
  override fun invoke() {
    val alterer = table.generator
    alterer.alterTable(table.element, table.fromNameOpt())
    alterer.builder.append(" rename to ", eoln = false)
    val name = table.toName()?.let { alterer.naming.nameToScript(it) }
    if (name == null) alterer.builder.append("???", eoln = true, comment = "unknown name")
    else alterer.builder.append(name, eoln = true)
  }
}
