package com.intellij.database.scripting.h2

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.h2.H2TableColumn
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Drop scripts for H2: a column is dropped through its table; other elements take the plain forms of the base
 * generator.
 */
open class H2DropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {
  override fun createDropProducer(element: BasicElement): DropProducer<*> =
    if (element is H2TableColumn) H2DropTableColumn(element) else super.createDropProducer(element)

  inner class H2DropTableColumn(column: H2TableColumn) : DropTableColumn(column) {
    override fun produce() = coding(action = H2DropTableColumnAction(this@H2DropGenerator, this))
  }
}
