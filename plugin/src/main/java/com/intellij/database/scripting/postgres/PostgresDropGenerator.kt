/*
 * Picks a drop producer by the element's class: a trigger or a rule gets one of the two inner
 * producers, and anything else gets whatever the base generator picks. Each inner producer builds
 * its action by passing itself to a separate producing function, then runs that action inside a
 * coding block, so the statement text is written outside this class.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.postgres.PostgresRule
import com.intellij.database.model.postgres.PostgresTrigger
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Drop scripts for PostgreSQL: triggers and rules are dropped "on" their table; other elements take the plain forms
 * of the base generator.
 */
open class PostgresDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {
  override fun createDropProducer(element: BasicElement): DropProducer<*> = when (element) {
    is PostgresTrigger -> PostgresDropTrigger(element)
    is PostgresRule -> PostgresDropRule(element)
    else -> super.createDropProducer(element)
  }

  inner class PostgresDropTrigger(trigger: PostgresTrigger) : DropProducer<PostgresTrigger>(trigger) {
    override fun produce() = coding(action = PostgresDropTriggerProduce(this))
  }

  inner class PostgresDropRule(rule: PostgresRule) : DropProducer<PostgresRule>(rule) {
    override fun produce() = coding(action = PostgresDropRuleProduce(this))
  }
}
