/*
 * Extensions that find a task's model and DBMS: anyModel picks each subtype's model, and rdbms
 * reads from it unless the task holds its own.
 */
@file:JvmName("ScriptingTaskKt")

package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicModel
import org.jetbrains.dekaf.Rdbms

val ScriptingTask.anyModel: BasicModel?
  get() = when (this) {
    is ScriptingSingleModelTask -> model
    is ScriptingNativeDefinitionTask -> model
    is ScriptingAlterTask -> sourceModel
    is ScriptingInternalTask -> null
  }

val ScriptingTask.rdbms: Rdbms
  get() = if (this is ScriptingInternalTask) {
    rdbms
  }
  else {
    anyModel!!.rdbms
  }
