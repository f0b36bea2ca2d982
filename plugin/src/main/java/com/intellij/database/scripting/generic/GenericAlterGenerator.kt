/*
 * Builds ALTER scripts for elements of the generic database model. createAlterProducer picks a
 * producer class from the runtime type of the alteration's source element, and hands any type it
 * does not list to the base generator. Each producer here overrides only renaming, and each one
 * calls alterRename with its own keyword. That call writes a statement of the form "alter
 * <keyword> <current scoped name> rename to <new name>". Scripts for creating and dropping
 * elements come from the creator and dropper passed to the constructor.
 */
package com.intellij.database.scripting.generic

import com.intellij.database.model.DasRoutine
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.generic.GenericDatabase
import com.intellij.database.model.generic.GenericPackage
import com.intellij.database.model.generic.GenericRoutine
import com.intellij.database.model.generic.GenericSchema
import com.intellij.database.model.generic.GenericSequence
import com.intellij.database.model.generic.GenericTable
import com.intellij.database.model.generic.GenericTrigger
import com.intellij.database.model.generic.GenericView
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * creator and dropper override members of BaseAlterGenerator, so the base generator uses these
 * generic generators for whatever it creates or drops.
 */
class GenericAlterGenerator(context: ScriptingContext, task: ScriptingTask, override val creator: GenericCreatingGenerator, override val dropper: GenericDropGenerator) : BaseAlterGenerator(context, task) {
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
    // The when binds the source element, so elements.cast(el) can narrow the alteration to the
    // matched element subtype.
    return when (val el = elements.sourceElement) {
      is GenericDatabase -> GenericAlterDatabase(elements.cast(el))
      is GenericSchema -> GenericAlterSchema(elements.cast(el))
      is GenericSequence -> GenericAlterSequence(elements.cast(el))
      is GenericTable -> GenericAlterTable(elements.cast(el))
      is GenericTrigger -> GenericAlterTrigger(elements.cast(el))
      is GenericView -> GenericAlterView(elements.cast(el))
      is GenericRoutine -> GenericAlterRoutine(elements.cast(el))
      is GenericPackage -> GenericAlterPackage(elements.cast(el))
      else -> super.createAlterProducer(elements)
    }
  }

  private fun AlterProducer<*>.alterRename(type: String) {
    coding {
      // The old name comes from fromNameOpt() and is scoped by currentScopeName. The trailing
      // space after "rename to" lets the new name be appended directly.
      builder.words("alter", type, currentScopeName(element, fromNameOpt()), "rename to ")
      // The target name passes through naming.nameToScript before it is written. It is null only
      // when toName() returns null.
      val name = toName()?.let { naming.nameToScript(it) }
      // a missing target name is written as a placeholder marked as unknown
      if (name == null) builder.append("???", eoln = true, description = "unknown name")
      else builder.append(name, eoln = true)
    }
  }

  private inner class GenericAlterDatabase(elements: ElementAlteration<out GenericDatabase>) : AlterDatabase<GenericDatabase>(elements) {
    override fun produceRename() = alterRename("database")
  }

  private inner class GenericAlterSchema(elements: ElementAlteration<out GenericSchema>) : AlterSchema<GenericSchema>(elements) {
    override fun produceRename() = alterRename("schema")
  }

  private inner class GenericAlterSequence(elements: ElementAlteration<out GenericSequence>) : AlterSequence<GenericSequence>(elements) {
    override fun produceRename() = alterRename("sequence")
  }

  private inner class GenericAlterTable(elements: ElementAlteration<out GenericTable>) : AlterTable<GenericTable>(elements) {
    override fun produceRename() = alterRename("table")
  }

  private inner class GenericAlterTrigger(elements: ElementAlteration<out GenericTrigger>) : AlterTrigger<GenericTrigger>(elements) {
    override fun produceRename() = alterRename("trigger")
  }

  private inner class GenericAlterView(elements: ElementAlteration<out GenericView>) : AlterView<GenericView>(elements) {
    override fun produceRename() = alterRename("view")
  }

  /**
   * Packages have no kind-specific producer base, so this class extends AlterProducer directly.
   */
  private inner class GenericAlterPackage(elements: ElementAlteration<out GenericPackage>) : AlterProducer<GenericPackage>(elements) {
    override fun produceRename() = alterRename("package")
  }

  private inner class GenericAlterRoutine(elements: ElementAlteration<out GenericRoutine>) : AlterRoutine<GenericRoutine>(elements) {
    /**
     * The keyword follows the routine kind. A function gives "alter function ... rename to ...", a
     * procedure gives "alter procedure", and any other kind falls back to "routine".
     */
    override fun produceRename() = alterRename(when (element.routineKind) {
                                                 DasRoutine.Kind.FUNCTION -> "function"
                                                 DasRoutine.Kind.PROCEDURE -> "procedure"
                                                 else -> "routine"
                                               })
  }
}
