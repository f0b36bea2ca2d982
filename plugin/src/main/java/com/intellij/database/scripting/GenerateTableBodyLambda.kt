package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicTable

/**
 * Produces a table body by running each nested operation of the outer producer through the shared
 * generator, then the table's additional items.
 */
internal class GenerateTableBodyLambda(private val outer: GenerateTableLambda) : () -> Unit {
  override operator fun invoke() {
    for (element in outer.producer.nestedOperations) {
      outer.generator.produce(element)
    }
    outer.generator.generateAdditionalTableItems(outer.producer.element as BasicTable)
  }
}
