package com.jetbrains.php

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project
import com.jetbrains.php.config.PhpLanguageLevel

/**
 * Counts the project language level being raised to the highest level the project's code uses,
 * and that change being reverted from its notification.
 */
object PhpLanguageLevelChangeUsageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("php.language.level.change", 1)
  private val OLD_LEVEL = EventFields.Enum<PhpLanguageLevel>("old_level")
  private val NEW_LEVEL = EventFields.Enum<PhpLanguageLevel>("new_level")
  private val CHANGED = GROUP.registerEvent("changed", OLD_LEVEL, NEW_LEVEL)
  private val REVERTED = GROUP.registerEvent("reverted", OLD_LEVEL, NEW_LEVEL)

  override fun getGroup(): EventLogGroup = GROUP

  /** The level went from oldLevel to newLevel. */
  fun triggerLanguageLevelChanged(project: Project, oldLevel: PhpLanguageLevel, newLevel: PhpLanguageLevel) {
    CHANGED.log(project, oldLevel, newLevel)
  }

  /** The user restored oldLevel after it had been raised to newLevel. */
  fun triggerLanguageLevelChangeReverted(project: Project, oldLevel: PhpLanguageLevel, newLevel: PhpLanguageLevel) {
    REVERTED.log(project, oldLevel, newLevel)
  }
}
