/*
 * Holds a request to script the native definitions of model elements, with an optional current
 * database and schema and an optional callback mapping elements to definition string arrays.
 */
package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicSchema

data class ScriptingNativeDefinitionTask(
    val model: BasicModel,
    val elements: Collection<BasicElement>,
    override val currentDatabase: BasicDatabase?,
    override val currentSchema: BasicSchema?,
    override val options: ScriptingOptions = DefaultScriptingOptions,
    val nativeDefinitionsRetriever: ((List<BasicElement>) -> Map<BasicElement, Array<String>>)? = null)
  : ScriptingTask() {

  /**
   * Fixed here, not in the constructor, so it takes no part in equals or copy.
   */
  override val category: ScriptCategory = ScriptCategory.NATIVE_DEFINITION

  init {
    assert(currentDatabase == null || currentDatabase.model == model)
    // A given schema must share the model and match the current database exactly; these checks run
    // only when JVM assertions are enabled.
    assert(currentSchema == null || currentSchema.model == model && currentSchema.database == currentDatabase)
  }
}
