package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicTable

/**
 * Writes a complete table definition: the header, then a parenthesised body produced by
 * GenerateTableBodyLambda under the IN_TABLE locus, then the footer. producer.element must be a
 * BasicTable, or the cast throws.
 */
internal class GenerateTableLambda(internal val generator: BaseCreatingGenerator,
                                   internal val producer: AbstractCodeGenerator.ElementProducer<*>) : () -> Unit {
  override operator fun invoke() {
    val (header, footer) = generator.makeTableHeaderFooter(producer.element as BasicTable)
    generator.builder.append("$header")
    generator.builder.append("(")
    generator.coding(ScriptLocus.IN_TABLE, true, GenerateTableBodyLambda(this))
    // Body items end with commas, so removing the comma from the last line leaves none before ")".
    generator.builder.removeSuffixFromTheLastLine(',')
    generator.builder.append(")")
    generator.builder.append("$footer")
  }
}
