/*
 * Describes an ALTER scripting job: the source and target models, the element deltas between them,
 * an optional current database and schema, and options that default to DefaultScriptingOptions.
 */
package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.delta.ElementDelta

data class ScriptingAlterTask(
  val sourceModel: BasicModel,
  val targetModel: BasicModel,
  val correspondence: Collection<ElementDelta<*>>,
  override val currentDatabase: BasicDatabase?,
  override val currentSchema: BasicSchema?,
  override val options: ScriptingOptions = DefaultScriptingOptions
) : ScriptingTask() {
  override val category: ScriptCategory = ScriptCategory.ALTER

  init {
    // should we call InvalidDataException instead?
    assert(currentDatabase == null || currentDatabase.model == sourceModel)
    // With assertions enabled, a given schema must belong to the source model and to the given
    // database.
    assert(currentSchema == null || (currentSchema.model == sourceModel && currentSchema.database == currentDatabase))
  }
}
