/*
 * Shared gating for the discount notification: a platform check, a time window, and an
 * evaluation-license check, plus the show limit and the last-activity timestamp used by the
 * tracker.
 */
@file:JvmName("PhpBirthdayDiscountShowNotificationEventTrackerKt")

package com.jetbrains.php.promotion

import com.intellij.ui.LicensingFacade
import com.intellij.util.PlatformUtils

import java.time.Instant
import java.time.LocalDate
import java.time.Month
import java.time.ZoneId

private val CET = ZoneId.of("Europe/Berlin")
private val DISCOUNT_START_TIME_INCL =
  LocalDate.of(2024, Month.JUNE, 6).atTime(12, 0).atZone(CET).toInstant()
private val DISCOUNT_END_TIME_EXCL =
  LocalDate.of(2024, Month.JUNE, 9).atStartOfDay(ZoneId.systemDefault()).toInstant()

internal const val MAX_SHOWN_TIMES = 2

/**
 * Set when this file's class loads and refreshed on each tracked mouse event.
 */
internal var lastActivityTime: Instant = Instant.now()

internal fun isDiscountAvailable(): Boolean {
  if (!PlatformUtils.isPhpStorm()) return false

  val now = Instant.now()
  // The start is inclusive and the end exclusive. The license check treats a missing
  // LicensingFacade instance as not available.
  return !now.isBefore(DISCOUNT_START_TIME_INCL) &&
         now.isBefore(DISCOUNT_END_TIME_EXCL) &&
         LicensingFacade.getInstance()?.isEvaluationLicense == true
}
