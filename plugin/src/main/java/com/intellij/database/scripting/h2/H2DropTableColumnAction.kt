/*
 * Emits an H2 column drop when invoked. It writes the alter prefix for the column's table, then "
 * drop column", the optional if-exists text, the scripted column name and the restrict/cascade
 * text.
 */
package com.intellij.database.scripting.h2

internal class H2DropTableColumnAction(private val generator: H2DropGenerator, private val column: H2DropGenerator.H2DropTableColumn) : () -> Unit {
  override fun invoke() {
    generator.alterTable(column.element.likeTable)
    generator.builder.phrase(" drop column", generator.ifExists(),
                             generator.naming.nameToScript(column.element.name),
                             generator.restrictCascade())
  }
}
