package com.intellij.database.scripting.mssql

import com.intellij.database.model.ModelFun

/*
 * The SQL Server statements of the alter generator's schema and column changes, each as the action of a coding block.
 */

/** SQL Server has no schema rename: its objects would have to be transferred to a new schema. */
fun MsAlterGenerator.MsAlterSchema.renameSchemaAction(): () -> Unit = {
  generator.builder.appendErrorComment("a schema cannot be renamed: create the new schema and transfer its objects")
}

/** "alter table t alter column c <type> [not] null": type and nullability go together. */
fun MsAlterGenerator.MsAlterTableColumn.alterTypeAction(): () -> Unit = {
  with(generator) {
    alterTable(element.likeTable)
    builder.append(" alter column " + naming.nameToScript(toName()) + " " + script(to.dataType) +
                   (if (to.isNotNull) " not null" else " null"), space = false)
  }
}

/** "alter table t add default <expression> for c". */
fun MsAlterGenerator.MsAlterTableColumn.addDefaultAction(): () -> Unit = {
  with(generator) {
    alterTable(element.likeTable)
    builder.append(" add default " + to.defaultExpression + " for " + naming.nameToScript(toName()), space = false)
  }
}

/** "alter table t drop constraint <the default constraint of c>". */
fun MsAlterGenerator.MsAlterTableColumn.dropDefaultAction(): () -> Unit = {
  with(generator) {
    alterTable(element.likeTable)
    val name = ModelFun.getDefaultConstraint(element)?.name
    builder.append(" drop constraint ", eoln = false, space = false)
    builder.appendOrErr(name?.let { naming.nameToScript(it) }, true) { "default constraint is unknown" }
  }
}

/** The identity of a column cannot be altered in place. */
fun MsAlterGenerator.MsAlterTableColumn.seqIdentityAction(): () -> Unit = {
  generator.builder.appendErrorComment("the identity of column ${element.name} cannot be altered: recreate the column")
}
