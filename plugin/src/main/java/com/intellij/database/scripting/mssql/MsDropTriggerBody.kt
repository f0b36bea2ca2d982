/*
 * When invoked, writes "drop trigger", then the generator's if-exists wording, the trigger name
 * and "on" followed by the trigger's table. If the table is unknown, "???" is written instead,
 * with an info note.
 */
package com.intellij.database.scripting.mssql

import com.intellij.database.model.basic.BasicTrigger

private class MsDropTriggerBody(private val trigger: MsDropGenerator.MsDropTrigger) : () -> Unit {
  override fun invoke() {
    val builder = trigger.generator.builder
    val name = (trigger.element as BasicTrigger).name
    val words = arrayOf("drop trigger", trigger.generator.ifExists(), trigger.generator.naming.nameToScript(name), "on ")
    trigger.generator.words(builder, *words)
    val s = (trigger.element as BasicTrigger).likeTable?.let { trigger.generator.currentScopeName(it) }
    if (s == null) builder.append("???", eoln = true, info = "table is unknown")
    else builder.append(s, eoln = true)
  }
}
