/*
 * Writes MySQL alteration scripts by choosing a producer from the MySQL type of the altered source
 * element and passing other types to the base generator. Each producer compares the current
 * element with its target and writes ALTER or RENAME statements through coding blocks and the
 * shared builder. The creating generator supplies the engine, collation and column specification
 * text. Table and view renames share one helper, and a target name that cannot be resolved is
 * written as a "???" placeholder with a comment.
 */
package com.intellij.database.scripting.mysql

import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.mysql.MysqlEvent
import com.intellij.database.model.mysql.MysqlSchema
import com.intellij.database.model.mysql.MysqlTable
import com.intellij.database.model.mysql.MysqlTableColumn
import com.intellij.database.model.mysql.MysqlView
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import com.intellij.database.util.BasicPaths

open class MysqlAlterGenerator(context: ScriptingContext, task: ScriptingTask, override val creator: MysqlCreatingGenerator, override val dropper: MysqlDropGenerator) : BaseAlterGenerator(context, task) {
  /**
   * Order matters only where the types overlap; an element matching none of these falls back to
   * the base producers.
   */
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
    return when (val element = elements.sourceElement) {
      is MysqlSchema -> MysqlAlterSchema(elements.cast(element))
      is MysqlEvent -> MysqlAlterEvent(elements.cast(element))
      is MysqlView -> MysqlAlterView(elements.cast(element))
      is MysqlTable -> MysqlAlterTable(elements.cast(element))
      is MysqlTableColumn -> MysqlAlterTableColumn(elements.cast(element))
      else -> super.createAlterProducer(elements)
    }
  }

  inner class MysqlAlterEvent(elements: ElementAlteration<out MysqlEvent>) : AlterProducer<MysqlEvent>(elements) {
    override fun produceRename() {
      coding {
        builder.words("alter event", element.currentScopeName(fromNameOpt()), "rename to ")
        // an unresolved target name is written as a "???" placeholder
        val name = toName()?.let { naming.nameToScript(it) }
        if (name == null) builder.append("???", eoln = true, comment = "unknown name")
        else builder.append(name, eoln = true)
      }
    }
  }

  inner class MysqlAlterSchema(elements: ElementAlteration<out MysqlSchema>) : AlterSchema<MysqlSchema>(elements) {
    // MySQL cannot rename a schema, so only an error comment is produced
    override fun produceRename() {
      coding {
        builder.appendErrorComment("MySQL doesn't support schema rename ${BasicPaths.of(element).displayName} :(")
      }
    }

    override fun canRename(): Boolean = false
  }

  inner class MysqlAlterTable(elements: ElementAlteration<out MysqlTable>) : AlterTable<MysqlTable>(elements) {
    /**
     * The engine is compared as stored on each table, with no fallback, so null on both sides
     * counts as unchanged.
     */
    val isAlterEngine: Boolean = getEffectiveEngine(element) != getEffectiveEngine(to)
    /**
     * Both sides use the effective collation, so a table that gets an explicit utf8mb4_bin under a
     * schema whose collation is already utf8mb4_bin counts as unchanged.
     */
    val isAlterCollation = getEffectiveCollation(element) != getEffectiveCollation(to)
    /**
     * Empty only when the base producer has nothing to do and neither the engine nor the collation
     * differs.
     */
    override fun isEmpty(): Boolean = super.isEmpty() && !isAlterCollation && !isAlterEngine

    override fun produceRename() {
      renameTable(this)
    }

    /**
     * The engine and collation changes are written after the base output, each in its own coding
     * block with its own alter table header.
     */
    override fun produce() {
      super.produce()
      if (isAlterEngine) produceAlterEngine()
      if (isAlterCollation) produceAlterCollation()
    }

    override fun produceAlterComment() {
      coding {
        alterTable(element, toNameOpt())
        // A null target comment is passed as an empty string, so removing the comment is scripted
        // as setting an empty one.
        builder.phrase(" comment", getSqlString(to.comment ?: ""))
      }
    }

    private fun produceAlterEngine() {
      coding {
        alterTable(element, toNameOpt())
        // A target with no engine still gets a spec, built from the "???" placeholder.
        builder.phrase(" ${creator.makeEngineSpec(getEffectiveEngine(to) ?: "???")}")
      }
    }

    private fun produceAlterCollation() {
      coding {
        alterTable(element, toNameOpt())
        builder.phrase(" ${creator.makeTableCollationSpec(getEffectiveCollation(to) ?: "???")}")
      }
    }

    fun getEffectiveEngine(table: MysqlTable): String? {
      return table.engine
    }

    // falls back to the schema collation when the table has none of its own
    fun getEffectiveCollation(table: MysqlTable): String? {
      return table.collation ?: table.schema?.collation
    }
  }

  inner class MysqlAlterTableColumn(elements: ElementAlteration<out MysqlTableColumn>) : AlterTableColumn<MysqlTableColumn>(elements) {
    /**
     * These attributes are compared here in addition to whatever the base column producer checks.
     */
    val isAlterOther = element.isAutoInc != to.isAutoInc
                       || element.columnKind != to.columnKind
                       || element.collation != to.collation
                       || element.onUpdate != to.onUpdate

    override fun isEmpty(): Boolean = super.isEmpty() && !isAlterOther

    override fun produce() {
      coding {
        // MySQL's CHANGE names both the old and the new column, while MODIFY names only the
        // column, so a rename forces CHANGE.
        val action = if (isAnyRename()) " change" else " modify"
        val src = fromName()?.let { name -> name.nameToScript() } ?: "???"
        // tgt stays null when nothing is renamed, which matches the single-name MODIFY form.
        val tgt = if (isAnyRename()) toName()?.let { name -> name.nameToScript() } ?: "???" else null
        alterTable(element.likeTable)
        builder.phrase(
          action,
          src,
          tgt,
          creator.makeColumnSpecification(to),
        )
      }
    }
  }

  private inner class MysqlAlterView(elements: ElementAlteration<out MysqlView>) : AlterView<MysqlView>(elements) {
    override fun produceRename() {
      renameTable(this)
    }
  }

  /**
   * Used for both tables and views, since MySQL's RENAME TABLE also renames views.
   */
  private fun renameTable(producer: AlterProducer<out BasicLikeTable>) {
    coding {
      builder.words("rename table", producer.element.currentScopeName(producer.fromNameOpt()), "to ")
      val name = producer.toName()?.let { naming.nameToScript(it) }
      if (name == null) builder.append("???", eoln = true, comment = "unknown name")
      else builder.append(name, eoln = true)
    }
  }

}
