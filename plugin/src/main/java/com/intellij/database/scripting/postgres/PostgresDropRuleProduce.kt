/*
 * Writes a DROP RULE statement into the drop generator's builder: the rule name, then the owning
 * table's scoped name or a flagged placeholder, then the restrict/cascade suffix.
 */
package com.intellij.database.scripting.postgres

internal class PostgresDropRuleProduce(private val rule: PostgresDropGenerator.PostgresDropRule) : () -> Unit {
  override fun invoke() {
    val dropper = rule.generator
    val builder = dropper.builder
    // The trailing "on " is left open so the table name follows on the same line.
    with(dropper) { builder.words("drop rule", ifExists(), naming.nameToScript(rule.element.name), "on ") }
    val table = rule.element.likeTable?.let { with(dropper) { it.currentScopeName() } }
    // placeholder when the rule's table cannot be resolved
    if (table == null) builder.append("???", eoln = false, comment = "table is unknown")
    else builder.append(table, eoln = false)
    builder.append(dropper.restrictCascade())
  }
}
