/*
 * Common base for scripting requests: each subtype supplies a category, options, and an optional
 * current database and schema.
 */
package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicSchema

sealed class ScriptingTask {
  abstract val category: ScriptCategory
  abstract val options: ScriptingOptions
  abstract val currentDatabase: BasicDatabase?
  abstract val currentSchema: BasicSchema?
}
