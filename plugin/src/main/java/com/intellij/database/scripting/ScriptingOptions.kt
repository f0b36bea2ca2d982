package com.intellij.database.scripting

/**
 * A named scripting option with the value it takes when nothing sets it.
 */
class ScriptingOption<T>(val name: String, val defaultValue: T)

/**
 * Values of scripting options for one task.
 */
interface ScriptingOptions {
  operator fun <T> get(option: ScriptingOption<T>): T
}

/**
 * Every option at its default value.
 */
object DefaultScriptingOptions : ScriptingOptions {
  override fun <T> get(option: ScriptingOption<T>): T = option.defaultValue
}
