/*
 * Describes one scripting request confined to a single model: the model, the elements to script,
 * an optional current database and schema, a category, and options that default to
 * DefaultScriptingOptions.
 */
package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicSchema

/**
 * A task to DDL with single-model objects or with ones of a given model only
 */
data class ScriptingSingleModelTask(
  val model: BasicModel,
  val elements: Collection<BasicElement>,
  override val currentDatabase: BasicDatabase?,
  override val currentSchema: BasicSchema?,
  override val category: ScriptCategory,
  override val options: ScriptingOptions = DefaultScriptingOptions) : ScriptingTask() {

  /**
   * Kotlin assert checks run only when JVM assertions are enabled; any database or schema given
   * must belong to model, and the schema must sit in currentDatabase.
   */
  init {
    assert(currentDatabase == null || currentDatabase.model == model)
    // Because && binds tighter than ||, a null schema passes whatever currentDatabase is.
    assert(currentSchema == null || currentSchema.model == model && currentSchema.database == currentDatabase)
    // The ALTER and NATIVE_DEFINITION categories are rejected for this task.
    assert(category != ScriptCategory.ALTER && category != ScriptCategory.NATIVE_DEFINITION)
  }
}
