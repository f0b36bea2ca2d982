/*
 * Extension functions on BaseAlterGenerator that write the plain alter statements: a rename of any
 * element kind, and a column's rename, type, nullability or default. Each one writes onto the
 * generator's builder. When a name is missing, the function writes "???" with an "unknown name"
 * comment instead of failing. The column changes begin with alterColumn under the column's target
 * name and then add their clause.
 */
package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicElement

/*
 * The plain alter statements the alter generator writes when a dialect has none of its own.
 */

/** "alter <kind> <old name> rename to <new name>". */
fun <T : BasicElement> BaseAlterGenerator.alterProducerRename(producer: BaseAlterGenerator.AlterProducer<T>) {
  // Hyphens in the kind code become spaces. The trailing space after "rename to" stops the builder
  // from adding a second one before the name.
  builder.words("alter", producer.element.kind.code().replace("-", " "),
                currentScopeName(producer.element, producer.fromNameOpt()), "rename to ")
  builder.appendOrErr(producer.toName()?.nameToScript, true) { "unknown name" }
}

fun BaseAlterGenerator.alterTableColumnRename(producer: BaseAlterGenerator.AlterTableColumn<*>) {
  alterTable(producer.element.likeTable)
  builder.append(" rename column ", eoln = false, space = false)
  // The line is not ended here, so " to " and the new name continue on it.
  builder.appendOrErr(producer.fromName()?.nameToScript, false) { "unknown name" }
  builder.append(" to ", eoln = false, space = false)
  builder.appendOrErr(producer.toName()?.nameToScript, true) { "unknown name" }
}

fun BaseAlterGenerator.alterTableColumnType(producer: BaseAlterGenerator.AlterTableColumn<*>) {
  alterColumn(producer.element, producer.toName())
  // A missing data type is written as "???".
  builder.append(" type " + script(producer.to.dataType), space = false)
}

fun BaseAlterGenerator.alterTableColumnNullable(producer: BaseAlterGenerator.AlterTableColumn<*>) {
  alterColumn(producer.element, producer.toName())
  builder.append(if (producer.to.isNotNull) " set not null" else " drop not null", space = false)
}

fun BaseAlterGenerator.alterTableColumnDefault(producer: BaseAlterGenerator.AlterTableColumn<*>) {
  alterColumn(producer.element, producer.toName())
  val d = producer.to.defaultExpression
  // A null expression drops the default; any other expression is written as it is, unquoted.
  builder.append(if (d == null) " drop default" else " set default $d", space = false)
}
