/*
 * Holds the localized texts that QualityToolRateLimitPanel.configure applies to its labels,
 * tooltips and run mode options. A shared default set is built from PhpBundle messages.
 */
package com.jetbrains.php.tools.quality.ui

import com.intellij.openapi.util.NlsContexts
import com.jetbrains.php.PhpBundle
import kotlin.jvm.JvmField

/**
 * General labels for [QualityToolRateLimitPanel].
 */
class QualityToolRateLimitUI(
  @param:NlsContexts.Label val runModeLabel: String,
  @param:NlsContexts.Label val idleDelayLabel: String,
  @param:NlsContexts.Tooltip val idleDelayTooltip: String?,
  @param:NlsContexts.Label val minIntervalLabel: String,
  @param:NlsContexts.Tooltip val minIntervalTooltip: String?,
  val runModeOptions: Array<String>
) {
  companion object {
    /**
     * The message lookups run once, when the companion object is initialized. JvmField exposes
     * this value to Java as a static field. The three option labels follow the on idle, on save
     * and on change order that the panel maps to combo indices.
     */
    @JvmField
    val DEFAULT_UI: QualityToolRateLimitUI = QualityToolRateLimitUI(
      runModeLabel = PhpBundle.message("rate.limited.quality.tool.run.mode"),
      idleDelayLabel = PhpBundle.message("rate.limited.quality.tool.run.idle.threshold"),
      idleDelayTooltip = PhpBundle.message("rate.limited.quality.tool.run.idle.threshold.tooltip"),
      minIntervalLabel = PhpBundle.message("rate.limited.quality.tool.run.min.interval"),
      minIntervalTooltip = PhpBundle.message("rate.limited.quality.tool.run.min.interval.tooltip"),
      runModeOptions = arrayOf(
        PhpBundle.message("rate.limited.quality.tool.run.mode.on.idle"),
        PhpBundle.message("rate.limited.quality.tool.run.mode.on.save"),
        PhpBundle.message("rate.limited.quality.tool.run.mode.on.change")
      )
    )
  }
}
