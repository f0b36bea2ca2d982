/*
 * Writes a DROP TRIGGER statement into the drop generator's builder: the trigger name, then the
 * owning table's scoped name or a flagged placeholder, then the restrict/cascade suffix.
 */
package com.intellij.database.scripting.postgres

internal class PostgresDropTriggerProduce(private val trigger: PostgresDropGenerator.PostgresDropTrigger) : () -> Unit {
  override fun invoke() {
    val dropper = trigger.generator
    val builder = dropper.builder
    with(dropper) { builder.words("drop trigger", ifExists(), naming.nameToScript(trigger.element.name), "on ") }
    // Null when likeTable is null or no scoped name comes back.
    val table = trigger.element.likeTable?.let { with(dropper) { it.currentScopeName() } }
    // placeholder when the trigger's table cannot be resolved
    if (table == null) builder.append("???", eoln = false, comment = "table is unknown")
    else builder.append(table, eoln = false)
    builder.append(dropper.restrictCascade())
  }
}
