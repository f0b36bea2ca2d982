package com.intellij.database.scripting.h2

/*
 * The H2 forms of a column change: "alter table t alter column c ..." with the new type, nullability or default.
 */

fun H2AlterGenerator.alterTypeAction(producer: H2AlterGenerator.H2AlterTableColumn) {
  alterColumn(producer.element, producer.toName())
  builder.append(" " + script(producer.to.dataType) + (if (producer.to.isAutoInc) " auto_increment" else ""), space = false)
}

fun H2AlterGenerator.alterNullableAction(producer: H2AlterGenerator.H2AlterTableColumn) {
  alterColumn(producer.element, producer.toName())
  builder.append(if (producer.to.isNotNull) " set not null" else " set null", space = false)
}

fun H2AlterGenerator.alterDefaultAction(producer: H2AlterGenerator.H2AlterTableColumn) {
  alterColumn(producer.element, producer.toName())
  val d = producer.to.defaultExpression
  builder.append(if (d == null) " drop default" else " set default $d", space = false)
}
