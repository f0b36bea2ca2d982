/*
 * Counts the add, edit and remove actions of the Composer files table as usage-statistics events
 * in group "php.composer.files.view", version 1. Each log method records one event that has no
 * extra fields.
 */
package com.jetbrains.php.config

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object PhpComposerFilesViewCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = EVENT_GROUP

  /**
   * Must stay above the three events, since object properties are initialized in order and
   * registering an event needs the group.
   */
  private val EVENT_GROUP: EventLogGroup = EventLogGroup("php.composer.files.view", 1)
  private val ADD_EVENT: EventId = EVENT_GROUP.registerEvent("add")
  private val REMOVE_EVENT: EventId = EVENT_GROUP.registerEvent("remove")
  private val EDIT_EVENT: EventId = EVENT_GROUP.registerEvent("edit")

  fun logAddEvent() {
    ADD_EVENT.log()
  }

  fun logRemoveEvent() {
    REMOVE_EVENT.log()
  }

  fun logEditEvent() {
    EDIT_EVENT.log()
  }
}
