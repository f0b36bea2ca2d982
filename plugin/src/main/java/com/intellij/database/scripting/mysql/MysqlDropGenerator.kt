package com.intellij.database.scripting.mysql

import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Drop scripts for MySQL: the plain forms of the base generator; a foreign key is dropped as "drop foreign key".
 */
open class MysqlDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {
  override fun dropForeignKeyWords(): String = "drop foreign key"
}
