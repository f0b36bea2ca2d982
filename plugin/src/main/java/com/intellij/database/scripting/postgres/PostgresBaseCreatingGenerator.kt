package com.intellij.database.scripting.postgres

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicSourceAware
import com.intellij.database.model.postgresbase.PostgresBaseRoutine
import com.intellij.database.model.postgresbase.PostgresBaseView
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.CompositeText
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

abstract class PostgresBaseCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {

  override fun canQualify(element: BasicElement): Boolean {
    return element !is BasicIndex && super.canQualify(element)
  }

  override fun createProducer(element: BasicElement): CreateProducer<*> {
    return if (element is PostgresBaseRoutine) PgBaseCreateFunction(element) else super.createProducer(element)
  }

  override fun generateSourceAwareUsingSources(element: BasicSourceAware) {
    if (element is PostgresBaseView) {
      generateView(element)
    }
    else {
      super.generateSourceAwareUsingSources(element)
    }
  }

  private inner class PgBaseCreateFunction(element: PostgresBaseRoutine) : CreateProducer<PostgresBaseRoutine>(element) {
    override fun produce() {
      val name = currentScopeName(element)
      val ad = argumentsDefinitionSafe(element)
      val rd = element.resultsDefinition
      val language = element.languageName
      val text = element.originalSourceText
      coding { produceCreateFunction(name, rd, ad, language, text) }
    }
  }

  internal fun thinkOutFunDelimiter(text: CharSequence): String {
    var d = "$" + "$"
    if (text.contains(d)) d = "${'$'}fun${'$'}"
    if (text.contains(d)) d = "${'$'}function${'$'}"
    return d
  }

  private fun generateView(view: PostgresBaseView) {
    val name = currentScopeName(view)
    val sourceText: CompositeText? = view.sourceText
    val source: CompositeText.Fragment? = sourceText?.first(CompositeText.Kind.ORIGINAL_TEXT)
    coding {
      builder.phrase(createOrReplace(view.kind), "view", name, "as")
      if (source != null) builder.append(source) else builder.appendErrorComment("missing source code for $name")
      appendViewOptions(view)
    }
  }

  protected open fun appendViewOptions(view: PostgresBaseView) {}

  protected open fun appendRoutineAttributes(f: PostgresBaseRoutine) {
    getVolatilityKind(f)?.let { volatileKind -> builder.indent { builder.append(volatileKind) } }
  }

  protected abstract fun getVolatilityKind(f: PostgresBaseRoutine): String?
}
