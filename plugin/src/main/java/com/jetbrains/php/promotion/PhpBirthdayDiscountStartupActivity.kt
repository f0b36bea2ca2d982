/*
 * On project open, delays an already-due discount notification so it cannot appear in the first
 * ten minutes.
 */
package com.jetbrains.php.promotion

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

import java.time.Instant
import java.time.temporal.ChronoUnit

internal class PhpBirthdayDiscountStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    if (!isDiscountAvailable()) return

    val state = PhpBirthdayDiscountPersistentState.instance.getState()
    val now = Instant.now()
    // Only a due time is moved, so a later next-show time set after a previous show is left
    // unchanged.
    if (now.toEpochMilli() >= state.nextTimeToShowNotificationEpochMillis) {
      state.nextTimeToShowNotificationEpochMillis = now.plus(10, ChronoUnit.MINUTES).toEpochMilli()
    }
  }
}
