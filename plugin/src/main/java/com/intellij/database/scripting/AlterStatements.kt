package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeTable

/*
 * The plain alter statements the alter generator writes when a dialect has none of its own.
 */

/** Opens "alter table <name>"; the line stays open for the action. */
fun BaseAlterGenerator.alterTable(table: BasicLikeTable?) {
  builder.append("alter table", eoln = false)
  if (table == null) builder.append("???", eoln = false, comment = "table is unknown")
  else builder.append(currentScopeName(table), eoln = false)
}

/** "alter <kind> <old name> rename to <new name>". */
fun <T : BasicElement> BaseAlterGenerator.alterProducerRename(producer: BaseAlterGenerator.AlterProducer<T>) {
  builder.words("alter", producer.element.kind.code().replace("-", " "),
                currentScopeName(producer.element, producer.fromNameOpt()), "rename to ")
  builder.appendOrErr(producer.toName()?.nameToScript, true) { "unknown name" }
}

fun BaseAlterGenerator.alterTableColumnRename(producer: BaseAlterGenerator.AlterTableColumn<*>) {
  alterTable(producer.element.likeTable)
  builder.append(" rename column ", eoln = false, space = false)
  builder.appendOrErr(producer.fromName()?.nameToScript, false) { "unknown name" }
  builder.append(" to ", eoln = false, space = false)
  builder.appendOrErr(producer.toName()?.nameToScript, true) { "unknown name" }
}

fun BaseAlterGenerator.alterTableColumnType(producer: BaseAlterGenerator.AlterTableColumn<*>) {
  alterColumn(producer.element, producer.toName())
  builder.append(" type " + script(producer.to.dataType), space = false)
}

fun BaseAlterGenerator.alterTableColumnNullable(producer: BaseAlterGenerator.AlterTableColumn<*>) {
  alterColumn(producer.element, producer.toName())
  builder.append(if (producer.to.isNotNull) " set not null" else " drop not null", space = false)
}

fun BaseAlterGenerator.alterTableColumnDefault(producer: BaseAlterGenerator.AlterTableColumn<*>) {
  alterColumn(producer.element, producer.toName())
  val d = producer.to.defaultExpression
  builder.append(if (d == null) " drop default" else " set default $d", space = false)
}
