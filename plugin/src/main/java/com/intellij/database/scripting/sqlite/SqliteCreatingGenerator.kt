/*
 * Generates SQLite DDL by extending the base creating generator. It sends virtual tables, keys and
 * checks to SQLite-specific producers and overrides how columns, index columns, cascade rules and
 * table footers are scripted. Key producers look at the key's underlying index to decide direction
 * and collation markers. They also use it to pick inline placement after a column or placement in
 * the table body. canGenerateHere and canGenerateElementRightNow decide when a key may be written
 * inline. Producers write into the shared builder inside coding blocks, and locus chooses the
 * placement.
 */
package com.intellij.database.scripting.sqlite

import com.intellij.database.model.ModelFun
import com.intellij.database.model.basic.BasicCheck
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTableColumn
import com.intellij.database.model.properties.CascadeRule
import com.intellij.database.model.properties.SqliteOnConflictAlgorithm
import com.intellij.database.model.sqlite.SqliteCheck
import com.intellij.database.model.sqlite.SqliteIndex
import com.intellij.database.model.sqlite.SqliteKey
import com.intellij.database.model.sqlite.SqliteTable
import com.intellij.database.model.sqlite.SqliteTableColumn
import com.intellij.database.model.sqlite.SqliteVirtualTable
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.HeaderFooter
import com.intellij.database.scripting.ScriptLocus
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import com.intellij.openapi.util.text.StringUtil
import java.util.Locale
import java.util.stream.Collectors

class SqliteCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {

  override fun createProducer(element: BasicElement): CreateProducer<*> {
    return when (element) {
      is SqliteVirtualTable -> SqliteCreateVirtualTable(element)
      is BasicKey -> SqliteCreateKey(element)
      is BasicCheck -> SqliteCreateCheck(element)
      else -> super.createProducer(element)
    }
  }

  override fun canGenerateHere(locus: ScriptLocus, element: BasicElement?): Boolean {
    if (!super.canGenerateHere(locus, element)) return false
    if (locus == ScriptLocus.IN_COLUMN && element is SqliteKey) {
      val index: SqliteIndex? = element.underlyingIndex as? SqliteIndex
      // The key can be inline when it has no SQLite index. With an index, none of its columns may
      // be descending unless the key is primary. The index must also differ from the key in column
      // count, or carry at most one empty collation. Example: a unique key whose index lists a
      // descending column gives false.
      val canBeInline = index == null
               || !(index.reverseColNames.isNotEmpty() && !element.isPrimary)
                  && (index.colNames.size != element.colNames.size
                      || index.columnCollations.let{ it.isEmpty() || it.size == 1 && StringUtil.isEmpty(it[0])})
      if (!canBeInline) return false
    }
    return true
  }

  override fun canGenerateElementRightNow(element: BasicElement): Boolean {
    if (!super.canGenerateElementRightNow(element)) return false

    // a single-column key whose index has non-default collations is not generated right now
    return when (element) {
      is SqliteKey -> {
        // Only a single-column key whose index has the same column count can be held back.
        // Multi-column keys and keys without such an index return true.
        if (element.colNames.size != 1) return true
        val index = element.underlyingIndex as SqliteIndex?
        if (index == null || index.colNames.size != element.colNames.size) return true
        val collations = index.columnCollations
        collations.isEmpty() || collations.size == 1 && StringUtil.isEmpty(collations[0])
      }
      else -> true
    }
  }

  override fun isIndexExplicitFor(index: BasicIndex?, key: BasicKey): Boolean {
    // An index counts as explicit only if it has a natural name, matches the key's column count
    // and is named differently from the key.
    return index != null
           && index.naturalName != null
           && index.colNames.size == key.colNames.size
           && index.name != key.name
  }

  override fun makeCascadeRuleKeyword(rule: CascadeRule?): String? {
    // no_action is treated like a missing rule and yields null; any other rule yields its keyword.
    return if (rule == null || rule == CascadeRule.no_action) null else rule.keyWord
  }

  override fun scriptIndexColumn(index: BasicIndex, column: String): String {
    if (index !is SqliteIndex) {
      return super.scriptIndexColumn(index, column)
    }

    // An empty column name is scripted as the placeholder "???".
    if (column.isEmpty()) return "???"
    val descendants = index.reverseColNames
    val dirs = descendants.isNotEmpty()
    // a leading ESC character marks a raw expression that is scripted as is
    var cn = if (column[0] == '\u001b') column.substring(1, column.length) else naming.nameToScript(column)
    val collations = index.columnCollations
    // The collation is found by the column's position in colNames. A column not listed gives -1,
    // getOrNull returns null and no collate clause is added.
    val collate = collations.getOrNull(index.colNames.indexOf(column))
    if (StringUtil.isNotEmpty(collate)) cn += " collate $collate"
    // Once any column is descending, every column gets an explicit direction. Example:
    // reverseColNames {b} over (a, b) scripts "a asc" and "b desc".
    if (dirs) cn += if (descendants.contains(column)) " desc" else " asc"
    return cn
  }

  override fun makeNormalColumnSpecification(column: BasicLikeColumn): String? {
    if (column !is SqliteTableColumn) return super.makeNormalColumnSpecification(column)
    var spec = script(column.getDataType())
    if (column.getCollation() != null) {
      spec += " collate " + naming.nameToScript(column.getCollation()!!)
    }
    if (column.getDefaultExpression() != null) {
      spec += " default " + column.getDefaultExpression()
    }
    if (column.isNotNull()) {
      spec += " not null"
    }
    val onNullConflict = column.getOnNullConflict()
    // A nullable column gets an explicit "null" when an on-conflict clause follows, or when the
    // helper asks for explicit null.
    if (!column.isNotNull() && (onNullConflict != null || helper.isNullExplicit(null))) {
      spec += " null"
    }
    if (onNullConflict != null) {
      spec += " " + generateOnConflict(onNullConflict)
    }
    // trim drops any surrounding whitespace, such as a leading space left by an empty data type.
    return spec.trim()
  }

  fun generateOnConflict(onNullConflict: SqliteOnConflictAlgorithm): String {
    // The enum name is lowercased with the root locale, so a constant named REPLACE would give "on
    // conflict replace".
    return "on conflict " + onNullConflict.toString().lowercase(Locale.ROOT)
  }

  fun shouldAddAutoIncToKey(key: BasicKey): Boolean {
    if (key.isPrimary) {
      // Autoincrement is added only for a primary key whose single column, per
      // ModelFun.singleColumn, is a table column marked auto-increment.
      val firstC = ModelFun.singleColumn(key)
      if (firstC is BasicTableColumn && firstC.isAutoInc) {
        return true
      }
    }
    return false
  }

  override fun makeTableHeaderFooter(table: BasicTable): HeaderFooter {
    val hf = super.makeTableHeaderFooter(table)
    if (table is SqliteTable && table.isWithoutRowId) {
      // The base header is kept, and the footer is replaced by "without rowid".
      return HeaderFooter(hf.header, "without rowid")
    }
    return hf
  }

  private inner class SqliteCreateVirtualTable(element: SqliteVirtualTable) : CreateProducer<SqliteVirtualTable>(element) {
    override fun produce() {
      coding {
        builder.append("create virtual table ").append(scriptIdentifier(element))
        // When scriptIfNotExists returns false, the block stops before the using clause.
        if (!scriptIfNotExists(element)) return@coding
        builder.append(" using ").append(script(element.getModule()))
        if (!element.getArguments().isEmpty()) {
          // Each argument is scripted separately and joined with ", "; the parentheses are left
          // out when there are no arguments.
          val args = element.getArguments().stream().map { a: String? -> script(a) }.collect(Collectors.joining(", "))
          builder.append(" (").append(args).append(")")
        }
      }
    }
  }

  private inner class SqliteCreateKey(element: BasicKey) : CreateKey(element) {
    override fun produce() {
      val key = element as SqliteKey
      val w = if (key.isPrimary) "primary key" else "unique"
      val underlyingIndexName = key.underlyingIndexName
      val table = key.getTable()
      val index0 = if (underlyingIndexName == null || table == null) null else table.indices?.firstOrNull { t -> t.getName() == underlyingIndexName }
      val index = if (index0 != null && index0.colNames.size != key.getColNames().size) null else index0
      val indexIsExplicit = isIndexExplicitFor(index, key)
      coding {
        val autoinc: Boolean = shouldAddAutoIncToKey(element)
        when (locus) {
          ScriptLocus.IN_COLUMN -> {
            addInnerConstraintNameAndIndent(element)
            builder.append(w)
            if (autoinc) {
              builder.append(" autoincrement")
            }
            // Inline "desc" is written only for an index that is not explicit and has descending
            // columns.
            if (index != null && !indexIsExplicit && index.reverseColNames.isNotEmpty()) {
              builder.append(" desc")
            }
          }
          ScriptLocus.IN_TABLE -> {
            addInnerConstraintNameAndIndent(element)
            val columns: String = if (index == null) getScr(element.getColNames()) else element.getColNames()
                    .joinToString { c -> scriptIndexColumn(index, c) }
            builder.append("$w ($columns${if (autoinc) " autoincrement" else ""})")
            key.onConflict?.let { builder.append(generateOnConflict(it)) }
            // A comma goes after the constraint so further table-body items can follow it.
            builder.addSuffixToTheLastLine(',')
          }
          else -> {
            builder.append("-- unexpected locus for key")
          }
        }
        // Outside the table body, the on-conflict clause is appended after the key text.
        if (locus != ScriptLocus.IN_TABLE && element.getOnConflict() != null) {
          builder.append(generateOnConflict(key.onConflict!!))
        }
      }
    }
  }

  private inner class SqliteCreateCheck(element: BasicCheck) : CreateCheck(element) {

    override fun produce() {
      super.produce()
      if (element is SqliteCheck && element.getOnConflict() != null) {
        coding {
          // A trailing space on the last line separates the check from its on-conflict clause.
          builder.addSuffixToTheLastLine(' ')
          builder.append("on conflict ").append(element.getOnConflict().toString().lowercase())
        }
      }
    }
  }

}
