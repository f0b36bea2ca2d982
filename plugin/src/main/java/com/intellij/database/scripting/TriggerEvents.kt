package com.intellij.database.scripting

import com.intellij.database.model.TrigTurn
import com.intellij.database.model.basic.BasicTrigger

/**
 * When a trigger fires and on what, as a create trigger statement writes it: "before insert or update".
 */
fun makeTriggerEventString(trigger: BasicTrigger): String {
  val turn = when (trigger.turn) {
    TrigTurn.BEFORE_ROW, TrigTurn.BEFORE_STATEMENT -> "before"
    TrigTurn.INSTEAD_OF, TrigTurn.INSTEAD_OF_ROW, TrigTurn.INSTEAD_OF_STATEMENT -> "instead of"
    else -> "after"
  }
  val events = trigger.events.sortedBy { it.ordinal }.joinToString(" or ") { it.name.lowercase() }
  return "$turn ${events.ifEmpty { "???" }}"
}
