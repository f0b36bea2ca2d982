/*
 * Usage-statistics collector for PHP move drag-and-drop refactorings. It declares event log group
 * version 1 with one event, php.move.succeeded, which carries the boolean field
 * succeeded_because_of_psr_detection.
 */
package com.jetbrains.php.refactoring.move.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

class PhpMoveDragAndDropCounter: CounterUsagesCollector() {
    companion object {
        private val GROUP = EventLogGroup("php.move.dnd.refactoring", 1)

        @JvmStatic
        val MOVE_SUCCEEDED_BECAUSE_OF_PSR_DETECTION = GROUP.registerEvent("php.move.succeeded", EventFields.Boolean("succeeded_because_of_psr_detection"))
    }

    override fun getGroup(): EventLogGroup {
        return GROUP
    }
}
