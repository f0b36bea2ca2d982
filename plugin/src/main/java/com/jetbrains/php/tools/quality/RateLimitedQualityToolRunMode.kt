/*
 * Enumerates the run modes a rate-limit setting can choose from.
 */
package com.jetbrains.php.tools.quality

enum class RateLimitedQualityToolRunMode {
  ON_THE_FLY,
  ON_IDLE,
  ON_SAVE,
}
