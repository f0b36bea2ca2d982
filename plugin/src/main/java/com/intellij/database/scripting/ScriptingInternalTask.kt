/*
 * Holds a scripting request tied to a database engine rather than a model, using default options
 * unless others are given.
 */
package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicSchema
import org.jetbrains.dekaf.Rdbms

data class ScriptingInternalTask(
  val rdbms: Rdbms,
  override val category: ScriptCategory,
  override val options: ScriptingOptions = DefaultScriptingOptions
) : ScriptingTask() {
  /**
   * Both getters always return null, so this task never supplies a database or schema context.
   */
  override val currentDatabase: BasicDatabase? get() = null
  override val currentSchema: BasicSchema? get() = null
}
