/*
 * Reports a project's PHP analysis settings as usage statistics. The companion object registers
 * four events in one group. getMetrics reads the analysis configuration and the custom format
 * functions configuration and emits one metric per event: the number of custom format functions,
 * the number of unchecked exceptions, the skip-constant-params flag, and the call tree analysis
 * depth.
 */
package com.jetbrains.php.statistics

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project
import com.jetbrains.php.config.PhpAnalysisConfiguration
import com.jetbrains.php.config.PhpCustomFormatFunctionsConfiguration

class PhpAnalysisSettingsUsageCollector : ProjectUsagesCollector(){
  companion object {
    private val GROUP = EventLogGroup("php.config.analysis", 3)
    private val CUSTOM_FORMAT_FUNCTIONS: EventId1<Int> = GROUP.registerEvent("custom.format.functions", EventFields.Count)
    private val UNCHECKED_EXCEPTIONS: EventId1<Int> = GROUP.registerEvent("unchecked.exceptions", EventFields.Count)
    private val SKIP_CONSTANT_PARAMS: EventId1<Boolean> = GROUP.registerEvent("skip.constant.params", EventFields.Enabled)
    /**
     * The depth is sent as a plain Int field named value rather than EventFields.Count.
     */
    private val CALL_TREE_ANALYSIS_DEPTH: EventId1<Int> = GROUP.registerEvent("call.tree.analysis.depth", EventFields.Int("value"))
  }

  override fun getGroup(): EventLogGroup = GROUP

  override fun getMetrics(project: Project): Set<MetricEvent> {
    val analysisConfiguration = PhpAnalysisConfiguration.getInstance(project)
    val customFunctionsCount = PhpCustomFormatFunctionsConfiguration.getInstance(project).functions.size
    // Each metric uses a different event, so the set always holds four entries. An empty functions
    // or exceptions list is reported as a count of zero.
    return setOf(
      CUSTOM_FORMAT_FUNCTIONS.metric(customFunctionsCount),
      UNCHECKED_EXCEPTIONS.metric(analysisConfiguration.uncheckedExceptions.size),
      SKIP_CONSTANT_PARAMS.metric(analysisConfiguration.skipConstantParams),
      CALL_TREE_ANALYSIS_DEPTH.metric(analysisConfiguration.callTreeAnalysisDepth),
    )
  }
}
