/*
 * Reports a project's PHP analysis settings as usage statistics by reading two per-project
 * configuration services and turning each setting into one metric event.
 */
package com.jetbrains.php.statistics

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.beans.newBooleanMetric
import com.intellij.internal.statistic.beans.newCounterMetric
import com.intellij.internal.statistic.beans.newMetric
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project
import com.jetbrains.php.config.PhpAnalysisConfiguration
import com.jetbrains.php.config.PhpCustomFormatFunctionsConfiguration

class PhpAnalysisSettingsUsageCollector : ProjectUsagesCollector() {
    override fun getGroupId() = "php.config.analysis"

    override fun getVersion() = 2

    /**
     * Settings are read on every call, so the metrics reflect the project's state at that moment.
     */
    override fun getMetrics(project: Project): Set<MetricEvent> {
        val config = PhpAnalysisConfiguration.getInstance(project)
        val customFormatFunctions = PhpCustomFormatFunctionsConfiguration.getInstance(project)

        // List settings are reported only by size, not content. For example, three custom format
        // functions give custom.format.functions = 3.
        return setOf(
            newCounterMetric("custom.format.functions", customFormatFunctions.functions.size),
            newCounterMetric("unchecked.exceptions", config.uncheckedExceptions.size),
            newBooleanMetric("skip.constant.params", config.skipConstantParams),
            newMetric("call.tree.analysis.depth", config.callTreeAnalysisDepth),
        )
    }
}
