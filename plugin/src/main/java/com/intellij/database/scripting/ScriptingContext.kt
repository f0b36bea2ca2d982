/*
 * Holds mutable state for one scripting run. The database and schema come from the task, or else
 * from the model root's current database and that database's current schema. Generated script text
 * is collected in a list.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ModelFun
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicSchema
import org.jetbrains.dekaf.Rdbms

open class ScriptingContext(val task: ScriptingTask) {
  var currentDatabase: BasicDatabase? = task.currentDatabase ?: task.anyModel?.root?.currentDatabase
    set(db) {
      if (db != null) {
        assert(db.model == task.anyModel)
        // Changing to another database clears the schema; assigning the same database keeps it.
        if (field != db) {
          currentSchema = null
          field = db
        }
      }
      else {
        currentSchema = null
        field = null
      }
    }

  var currentSchema: BasicSchema? = task.currentSchema ?: currentDatabase?.let{ModelFun.getCurrentSchema(it)}
    set(s) {
      if (s != null) {
        assert(s.model == task.anyModel)
        // The database is set before the field because a database change clears currentSchema,
        // which would otherwise erase s.
        currentDatabase = s.database
        field = s
      }
      else {
        field = null
      }
    }

  var options: ScriptingOptions = task.options

  val script: MutableList<CompositeText> = ArrayList()

  fun getRdbms(): Rdbms = task.rdbms

  fun getModel(): BasicModel = task.anyModel!!
}
