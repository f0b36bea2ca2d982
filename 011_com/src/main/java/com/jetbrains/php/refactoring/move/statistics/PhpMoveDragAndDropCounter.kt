/*
 * Usage-statistics collector for PHP drag-and-drop moves, registering one event that records
 * whether a move succeeded because of PSR detection.
 */
package com.jetbrains.php.refactoring.move.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object PhpMoveDragAndDropCounter : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("php.move.dnd.refactoring", 1)

  /**
   * Java callers can read this as a static field.
   */
  @JvmStatic
  val MOVE_SUCCEEDED_BECAUSE_OF_PSR_DETECTION: EventId1<Boolean> = GROUP.registerEvent("php.move.succeeded", EventFields.Boolean("succeeded_because_of_psr_detection"))

  override fun getGroup(): EventLogGroup = GROUP
}
