/*
 * Extends the base create-script generator for Sybase in two ways. A procedure group is scripted
 * by registering each member procedure. An autoincrement table column gets an identity suffix on
 * its column specification.
 */
package com.intellij.database.scripting.sybase

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.sybase.SybaseProcedureGroup
import com.intellij.database.model.sybase.SybaseTableColumn
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class SybaseCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {
  override fun createProducer(element: BasicElement): CreateProducer<*> {
    return when (element) {
      is SybaseProcedureGroup -> SybaseCreateProcedureGroup(element)
      else -> super.createProducer(element)
    }
  }

  private inner class SybaseCreateProcedureGroup(element: SybaseProcedureGroup) : CreateProducer<SybaseProcedureGroup>(element) {
    /**
     * Registers the procedures in list order under the same root and returns the operation of the
     * last one. With no procedures, last stays null and the !! throws a NullPointerException.
     */
    override fun register(root: Operation): Operation {
      var last: Operation? = null
      for (procedure in element.procedures) {
        last = prepareElement(procedure, root)
      }
      return last!!
    }
  }

  /**
   * Appends identity only for a SybaseTableColumn with isAutoInc true, for example int not null
   * identity. Other column kinds keep the base text unchanged.
   */
  override fun generalColumnSpecification(column: BasicLikeColumn): String =
    super.generalColumnSpecification(column) + (if ((column as? SybaseTableColumn)?.isAutoInc == true) " identity" else "")
}
