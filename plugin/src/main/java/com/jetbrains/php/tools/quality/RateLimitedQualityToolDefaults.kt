/*
 * Holds the default throttling values for rate-limited quality tools and a factory for settings
 * that run on the fly with zero delays.
 */
package com.jetbrains.php.tools.quality

object RateLimitedQualityToolDefaults {
  val RUN_MODE: RateLimitedQualityToolRunMode = RateLimitedQualityToolRunMode.ON_IDLE
  const val IDLE_DELAY_MS: Int = 1500
  const val MIN_INTERVAL_MS: Int = 5000

  @JvmStatic
  fun disabledSettings(): QualityToolRateLimitSettings {
    return QualityToolRateLimitSettings(runMode = RateLimitedQualityToolRunMode.ON_THE_FLY, idleDelayMs = 0, minIntervalMs = 0)
  }
}
