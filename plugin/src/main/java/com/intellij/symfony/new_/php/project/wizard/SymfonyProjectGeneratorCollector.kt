/*
 * Declares a statistics event log group for the Symfony project generator, with an "opened" event
 * and a "generated" event carrying project type, version and whether git was created.
 */
package com.intellij.symfony.new_.php.project.wizard

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields

private val GROUP = EventLogGroup("symfony.project.generator", 1)

private val OPENED = GROUP.registerEvent("opened")

/**
 * Matches "latest", "6.4.1" or "v5.4.x-dev", but not a two-part "6.4".
 */
private val VERSION = EventFields.StringValidatedByInlineRegexp("version", "(latest|(v?[0-9]+\\.([0-9]+\\.x-dev|[0-9]+\\.[0-9]+)))")
private val GENERATED = GROUP.registerEvent(
  "generated",
  EventFields.Enum<SymfonyProjectType>("type"),
  VERSION,
  EventFields.Boolean("git_created")
)

@JvmName("logOpenEvent")
internal fun logOpenEvent() {
  OPENED.log()
}

@JvmName("logGeneratedEvent")
internal fun logGeneratedEvent(projectType: SymfonyProjectType, version: String, gitCreated: Boolean) {
  GENERATED.log(projectType, version, gitCreated)
}
