package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicElement
import org.jetbrains.dekaf.Rdbms

/**
 * What a script run gives back: the statements, one after another, as one text.
 */
class ScriptingResult(val script: CompositeText)

/**
 * The scripting of one kind of server: makes the generator a task needs and runs it.
 */
abstract class ScriptingService(val rdbms: Rdbms) {
  abstract fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): BaseCreatingGenerator

  abstract fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): BaseDropGenerator

  abstract fun createAlterGenerator(context: ScriptingContext, task: ScriptingTask): BaseAlterGenerator

  /** Runs the generator of the task's category; the statements come out as one text, line by line. */
  fun makeScript(task: ScriptingTask): ScriptingResult {
    val context = ScriptingContext(task)
    val generator = when (task.category) {
      ScriptCategory.DROP_COMPLETE -> createDropGenerator(context, task)
      ScriptCategory.ALTER -> createAlterGenerator(context, task)
      else -> createCreatingGenerator(context, task)
    }
    val fragments = generator.generate().flatMap { it.fragments + CompositeText.Fragment("\n", CompositeText.Kind.PLAIN_TEXT) }
    return ScriptingResult(object : CompositeText {
      override fun getFragments(): List<CompositeText.Fragment> = fragments
    })
  }

  /** What this server's scripting can do with the element. */
  open fun capabilities(element: BasicElement): ScriptingCapabilities {
    val task = ScriptingInternalTask(rdbms, ScriptCategory.CREATE_DEFINITION)
    val context = ScriptingContext(task)
    val creator = createCreatingGenerator(context, task).createProducer(element)
    val dropper = createDropGenerator(context, task).createDropProducer(element)
    return ScriptingCapabilitiesImpl(creator.canCreate(), creator.createVersion(), dropper.canDrop(), true, true)
  }
}
