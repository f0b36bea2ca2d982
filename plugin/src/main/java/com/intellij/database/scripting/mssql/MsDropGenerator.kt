package com.intellij.database.scripting.mssql

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.mssql.MsTrigger
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Drop scripts for SQL Server: a trigger is dropped by its name alone; other elements take the plain forms of the base
 * generator.
 */
open class MsDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {
  override fun createDropProducer(element: BasicElement): DropProducer<*> =
    if (element is MsTrigger) MsDropTrigger(element) else super.createDropProducer(element)

  inner class MsDropTrigger(trigger: MsTrigger) : DropProducer<MsTrigger>(trigger) {
    override fun produce() = coding {
      builder.words("drop trigger", ifExists(), currentScopeName(element))
    }
  }
}
