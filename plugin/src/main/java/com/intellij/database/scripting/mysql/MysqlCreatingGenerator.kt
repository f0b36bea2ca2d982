/*
 * Builds MySQL CREATE statements from database model elements by overriding hooks of a base
 * creating generator. createProducer sends views, routines, events and triggers to inner
 * producers, each of which writes into the shared builder inside a coding block, and all other
 * elements go to the base producers. Column specifications gain charset or collate,
 * auto_increment, on update, generated-column and comment clauses, and table footers gain comment,
 * engine and charset or collate options. Comments are written inline as clauses, so the separate
 * table and column comment steps do nothing.
 */
package com.intellij.database.scripting.mysql

import com.intellij.database.model.TrigTurn
import com.intellij.database.model.basic.BasicArgument
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTableOrView
import com.intellij.database.model.basic.BasicTableOrViewColumn
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.mysql.MysqlCollation
import com.intellij.database.model.mysql.MysqlEvent
import com.intellij.database.model.mysql.MysqlKey
import com.intellij.database.model.mysql.MysqlRoot
import com.intellij.database.model.mysql.MysqlRoutine
import com.intellij.database.model.mysql.MysqlTable
import com.intellij.database.model.mysql.MysqlTableColumn
import com.intellij.database.model.mysql.MysqlTrigger
import com.intellij.database.model.mysql.MysqlView
import com.intellij.database.model.properties.MysqlColumnKind
import com.intellij.database.model.properties.MysqlEventStatus
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.CompositeText
import com.intellij.database.scripting.HeaderFooter
import com.intellij.database.scripting.ScriptLocus
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import com.intellij.openapi.util.Condition

class MysqlCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {
  override fun canQualify(element: BasicElement): Boolean {
    // Returns false for any index, and otherwise leaves the decision to the base generator.
    return element !is BasicIndex && super.canQualify(element)
  }

  override fun shouldCollectColumnElements(): Boolean {
    // Keys that belong to a single column are collected only while generating inside a table body.
    return locus == ScriptLocus.IN_TABLE
  }

  override fun generalColumnSpecification(column: BasicLikeColumn): String {
    var spec = super.generalColumnSpecification(column)
    if (column is MysqlTableColumn) {
      val collation = column.collation
      // When the column's collation is the default for its charset, only "charset X" is written,
      // since that implies the collation; otherwise "collate Y" is written, and nothing is written
      // when the collation is null.
      val charset = defaultCollationForCharset(context.getModel(), collation)
      if (charset != null) {
        spec += " charset " + naming.nameToScript(charset)
      }
      else if (collation != null) {
        spec += " collate " + naming.nameToScript(collation)
      }
    }
    return spec
  }

  override fun makeNormalColumnSpecification(column: BasicLikeColumn): String? {
    // Returns null whenever the base does; the on update value is appended as raw text, not
    // quoted.
    var spec = super.makeNormalColumnSpecification(column) ?: return null

    if (column is MysqlTableColumn) {
      if (column.isAutoInc) spec += " auto_increment"
      if (column.onUpdate != null) spec += " on update " + column.onUpdate
    }

    return spec
  }

  override fun createProducer(element: BasicElement): CreateProducer<*> {
    return when (element) {
      is MysqlView -> MysqlCreateView(element)
      is MysqlRoutine -> MysqlCreateRoutine(element)
      is MysqlEvent -> MysqlCreateEvent(element)
      is MysqlTrigger -> MysqlCreateTrigger(element as BasicTrigger)
      else -> super.createProducer(element)
    }
  }

  override fun getSingleColumnElements(column: BasicLikeColumn): Iterable<BasicElement> {
    // A column with no owning table yields an empty set.
    val table = column.likeTable ?: return emptySet()
    return table.children
      .filter(BasicKey::class.java)
      .filter(object: Condition<BasicKey> {
      override fun value(it: BasicKey): Boolean {
        // Only keys with a surrogate name that can be created inline and cover exactly this one
        // column qualify; a key over columns a and b is left for the table level.
        if (canCreateInColumn(it) && it.isNameSurrogate) {
          //foreign key could span multiple self columns
          return it.colNames.size == 1 && it.colNames.first() == column.name
        }
        return false
      }
    })
  }

  override fun canGenerateHere(locus: ScriptLocus, element: BasicElement?): Boolean {
    //special case for: 'id int not null auto_increment primary key'
    if (locus == ScriptLocus.IN_COLUMN) {
      // A primary key is allowed inside the column definition only if it covers exactly one column
      // and that column is auto-increment, for example colNames ["id"] with id auto-increment
      // returns true.
      if (element is MysqlKey && element.isPrimary) {
        val colNames = element.getColNames()
        val col = if (colNames.size != 1) null else element.table?.columns?.get(colNames[0]) as MysqlTableColumn?
        if (col != null && col.isAutoInc) return true
      }
    }
    return super.canGenerateHere(locus, element)
  }

  inner class MysqlCreateView(element: MysqlView) : CreateProducer<MysqlView>(element) {
    override fun produce() {
      coding {
        builder.append("create view ${currentScopeName(element)} as ")
        // The stored view text is appended right after "as ".
        builder.append(element.sourceText?.content)
      }
    }
  }

  inner class MysqlCreateRoutine(element: MysqlRoutine) : CreateProducer<MysqlRoutine>(element) {
    override fun produce() {
      val routine = element
      // A routine counts as a function exactly when it has a return argument.
      val isFunction = routine.returnArgument != null

      // Return or result arguments are dropped; procedure parameters are prefixed with the
      // direction's enum name, while function parameters have no direction.
      val params1 = routine.arguments.filter {param ->
        !param.argumentDirection.isReturnOrResult
      }.joinToString { param ->
        (if (isFunction) "" else param.argumentDirection.name + " ") +
          naming.nameToScript(param.name) + ' ' + script(param.dataType)
      }

      val routineType = if (isFunction) "function" else "procedure"
      val returns = if (isFunction) " returns " + argDataType(routine.returnArgument) else ""
      val comment = routine.comment?.let { " comment " + getSqlString(it) } ?: ""

      coding {
        builder.append("create $routineType ${currentScopeName(routine)} ($params1)$returns$comment")
        builder.append(routine.sourceText?.content)
      }
    }
  }

  inner class MysqlCreateEvent(element: MysqlEvent) : CreateProducer<MysqlEvent>(element) {
    override fun produce() {
      coding {
        // Each part of a user@host definer is quoted on its own and the parts are joined again
        // with '@'.
        val def1 = element.definer?.split('@')?.map { naming.nameToScript(it) }?.joinToString("@")
        builder.phrase("create", def1?.let { "definer = " + it }, "event", currentScopeName(element), "on schedule")
        builder.indent()
        // The finally block undoes the indent even if writing the schedule or body throws.
        try {
          val interval = element.interval
          // An interval gives a recurring "every" schedule with optional starts and ends; without
          // one, starts is used as the one-time "at" value.
          if (interval != null) {
            builder.phrase("every", interval)
            element.starts?.let { builder.phrase("starts", it) }
            element.ends?.let { builder.phrase("ends", it) }
          }
          else {
            builder.append("at ", null, false, null)

            element.starts.let {
              if (it == null) {
                // A missing at time is written as a "???" placeholder with the note "no at time".
                builder.append("???", null, true, "no at time")
              }
              else {
                builder.append(it, null, true, null)
              }
            }
          }

          if (element.preserve == true) builder.phrase("on completion preserve")

          // Any status outside the three listed values maps to null, and that null is then passed
          // to phrase.
          val s2 = when (element.getStatus()) {
            MysqlEventStatus.ENABLED -> "enable"
            MysqlEventStatus.DISABLED -> "disable"
            MysqlEventStatus.SLAVESIDE_DISABLED -> "disable on slave"
            else -> null
          }
          builder.phrase(s2)
          element.comment?.let {
            builder.phrase("comment", getSqlString(it))
          }
          builder.phrase("do")

          // The event body is taken from originalSourceText and marked as original text; if it is
          // absent, an error comment is written instead.
          val text = element.originalSourceText
          if (text != null) {
            builder.append(text, CompositeText.Kind.ORIGINAL_TEXT)
          }
          else {
            builder.appendErrorComment("no original text")
          }
        }
        finally {
          builder.unindent()
        }
      }
    }
  }

  inner class MysqlCreateTrigger(element: BasicTrigger) : CreateTrigger(element) {
    override fun produce() {
      // Only the first trigger event is used; BEFORE_ROW gives "before", and every other turn
      // gives "after".
      val trigger = element as MysqlTrigger
      val event = trigger.events.first().name
      val turn = if (trigger.turn == TrigTurn.BEFORE_ROW) "before" else "after"

      coding {
        val table = trigger.table
        val tableName = if (table == null) null else currentScopeName(table)

        // The raw string keeps its line breaks and the leading spaces from this source
        // indentation.
        builder.append("""create trigger ${currentScopeName(trigger)}
               $turn $event on $tableName
               for each row""")
        val text = trigger.sourceText?.content
        if (text != null) {
          builder.append(text)
        }
        else {
          // With no source text, an error comment replaces the trigger body.
          builder.appendErrorComment("no source text")
        }
      }
    }
  }

    private fun argDataType(arg: BasicArgument?): String {
      return if (arg == null) "/*none*/"
      else script(arg.dataType)
    }

    override fun makeTableHeaderFooter(table: BasicTable): HeaderFooter {
      val hf = super.makeTableHeaderFooter(table)

      // Every clause is added with a leading space, and substring(1) drops the first one; for
      // example a comment 'x' and engine InnoDB give "comment 'x' engine=InnoDB".
      var footer = ""
      table.comment?.let {
        footer += " comment " + getSqlString(it)
      }

      val mt = table
      if (mt is MysqlTable) {
        makeEngineSpec(mt.engine)?.let {
          footer += " " + it
        }

        makeTableCollationSpec(mt.collation)?.let {
          footer += " " + it
        }
      }

      // When no clause was added, the base header and footer are returned unchanged.
      return if (footer.isEmpty()) hf else HeaderFooter(hf.header, footer.substring(1))
    }

    fun makeEngineSpec(engine: String?) =
      engine?.let { "engine=" + naming.nameToScript(it) }

    /**
     * Table-level version of the charset-or-collate choice made for columns, written in the "="
     * option form.
     */
    fun makeTableCollationSpec(collation: String?): String? {
      val charset = defaultCollationForCharset(context.getModel(), collation)
      return if (charset != null) {
        "charset=" + naming.nameToScript(charset)

      } else if (collation != null) {
        "collate=" + naming.nameToScript(collation)

      } else null
    }

    private fun findCollation(model: BasicModel?, name: String?): MysqlCollation? {
      if (name == null) return null
      // Returns null when the name or model is null or when the model root is not a MySQL root.
      val root = model?.root as? MysqlRoot
      return root?.collations?.get(name)
    }

    private fun defaultCollationForCharset(model: BasicModel?, name: String?): String? {
      val c = findCollation(model, name)
      // Returns the charset only when the collation is flagged as the default for that charset,
      // otherwise null.
      return if (c?.defaultForCharset == true) c.charset else null
    }

    override fun makeComputedColumnSpecification(column: BasicTableOrViewColumn): String {
      if (column !is MysqlTableColumn) return super.makeComputedColumnSpecification(column)
      // For MySQL generated columns, the column's default holds the expression, for example "int
      // as (a+b)".
      var res = "" + script(column.dataType) + " as (" + column.default + ')'
      // Only GENERATED_STORED gets " stored"; any other kind gets no suffix.
      if (column.columnKind == MysqlColumnKind.GENERATED_STORED) res += " stored"
      return res
    }

    override fun makeColumnSpecification(column: BasicLikeColumn): String? {
      val spec = super.makeColumnSpecification(column)
      val comment = column.comment
      // The comment clause goes on the end of the full column specification.
      if (comment != null) return spec + " comment " + getSqlString(comment)
      return spec
    }

    override fun allowReferenceOnPrimaryKeyWithoutColumns(): Boolean = false
    /**
     * These two overrides do nothing because comments are already written inline by
     * makeTableHeaderFooter and makeColumnSpecification.
     */
    override fun generateTableComment(table: BasicTableOrView) {}
    override fun generateColumnComment(column: BasicLikeColumn) {}
}
