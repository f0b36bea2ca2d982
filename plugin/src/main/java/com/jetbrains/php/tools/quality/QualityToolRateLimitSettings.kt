/*
 * Mutable holder for a run mode, an idle delay and a minimum interval, each defaulting to the
 * value in RateLimitedQualityToolDefaults.
 */
package com.jetbrains.php.tools.quality

class QualityToolRateLimitSettings(
  var runMode: RateLimitedQualityToolRunMode = RateLimitedQualityToolDefaults.RUN_MODE,
  var idleDelayMs: Int = RateLimitedQualityToolDefaults.IDLE_DELAY_MS,
  var minIntervalMs: Int = RateLimitedQualityToolDefaults.MIN_INTERVAL_MS,
)
