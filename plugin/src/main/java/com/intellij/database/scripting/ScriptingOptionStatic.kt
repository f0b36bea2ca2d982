package com.intellij.database.scripting

/**
 * Where constraints go in a create script: on their column, in the table body, or in statements after the table.
 * The order matters: a context at or before CONSTRAINT_IN_TABLE lets a constraint stand in the table body.
 */
enum class ScriptingConstraintContext {
  CONSTRAINT_IN_COLUMN,
  CONSTRAINT_IN_TABLE,
  CONSTRAINT_AFTER_TABLE
}

/**
 * The scripting options the generators read, with their defaults.
 */
object ScriptingOptionStatic {
  @JvmField val SCRIPTING_CONSTRAINT_CONTEXT = ScriptingOption("scripting.constraint.context", ScriptingConstraintContext.CONSTRAINT_IN_TABLE)
  @JvmField val CREATE_OR_REPLACE = ScriptingOption("create.or.replace", false)
  @JvmField val CREATE_IF_NOT_EXISTS = ScriptingOption("create.if.not.exists", false)
  @JvmField val DROP_IF_EXISTS = ScriptingOption("drop.if.exists", false)
  @JvmField val CONSIDER_CURRENT_SEQUENCE_VALUE = ScriptingOption("consider.current.sequence.value", false)
  @JvmField val CONSIDER_SURROGATE_NAMES = ScriptingOption("consider.surrogate.names", false)
}
