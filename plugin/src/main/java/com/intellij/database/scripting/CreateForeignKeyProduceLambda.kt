/*
 * Emits one foreign key constraint as script text, choosing the form by the generator's current
 * locus and appending to the generator's shared builder. Inside a table body it writes a "foreign
 * key (columns) reference" item. Inside a column definition it writes only the reference. Anywhere
 * else it writes a standalone "alter table" statement. Every branch appends cascade rules and then
 * deferrability after the reference, so the key's options always follow the referenced target.
 */
package com.intellij.database.scripting

import com.intellij.database.model.postgres.PostgresTable

internal class CreateForeignKeyProduceLambda(private val key: BaseCreatingGenerator.CreateForeignKey,
                                             private val reference: String) : () -> Unit {
  override operator fun invoke() {
    when (key.generator.locus) {
      ScriptLocus.IN_TABLE -> {
        key.generator.addInnerConstraintNameAndIndent(key.element)
        // Columns pass through scrTransform and are joined with the default ", " separator, so two
        // columns give "foreign key (x, y) " followed by the reference.
        key.generator.builder.append("foreign key (" + key.element.colNames.joinToString(transform = scrTransform(key.generator)) +
                                     ") " + reference)
        key.generator.generateCascadeRules(key.element)
        key.generator.generateDeferrability(key.element)
        // The trailing comma separates this item from the next table item; GenerateTableLambda
        // strips the comma from whichever line ends up last.
        key.generator.builder.addSuffixToTheLastLine(',')
      }
      ScriptLocus.IN_COLUMN -> {
        key.generator.addInnerConstraintNameAndIndent(key.element)
        key.generator.builder.append(reference)
        key.generator.generateCascadeRules(key.element)
        key.generator.generateDeferrability(key.element)
      }
    else -> {
          // Postgres tables are named by their current scope, other tables by the plain table name
          val tableName = key.element.table.let { if (it is PostgresTable) key.generator.currentScopeName(it) else null }
                          ?: key.element.tableName?.let { key.generator.naming.nameToScript(it) }
          key.generator.builder.append("alter table $tableName")
          key.generator.builder.indent()
          key.generator.addOuterConstraintNameAndIndent(key.element)
          // The "add " keyword is written only when getUseName reports false for this key.
          val w1 = if (!key.generator.getUseName(key.element)) "add " else ""
          key.generator.builder.append(w1 + "foreign key (" + key.element.colNames.joinToString(transform = scrTransform(key.generator)) +
                                       ") " + reference)
          key.generator.generateCascadeRules(key.element)
          key.generator.generateDeferrability(key.element)
        }
    }
  }
}
