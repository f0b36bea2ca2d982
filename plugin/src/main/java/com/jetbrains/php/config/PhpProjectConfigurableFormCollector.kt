/*
 * Records which tab of the PHP settings the user selects as a "select" event in group
 * "php.settings", version 1, with the tab as an enum field.
 */
package com.jetbrains.php.config

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object PhpProjectConfigurableFormCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = EVENT_GROUP

  @JvmStatic
  fun logSelectedTab(tab: Tabs) {
    SELECTED_TAB.log(tab)
  }

  /**
   * Declared ahead of SELECTED_TAB, which registers itself on this group while the object is
   * initialized.
   */
  private val EVENT_GROUP = EventLogGroup("php.settings", 1)
  private val SELECTED_TAB: EventId1<Tabs> = EVENT_GROUP.registerEvent("select", EventFields.Enum<Tabs>("tab"))

  /**
   * These four constants are the only values the tab field of the select event can take.
   */
  enum class Tabs {
    INCLUDE_PATH, PHP_RUNTIME, ANALYSIS, COMPOSER_FILES
  }
}
