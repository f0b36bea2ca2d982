/*
 * Watches editor mouse clicks and moves to decide when to show the discount notification. Each
 * event first requires the discount to be available and the stored show count to be below
 * MAX_SHOWN_TIMES. It then requires the persisted next-show time to have passed and at least five
 * minutes since the previous mouse event, read from the shared lastActivityTime. Showing the
 * notification increments the count and pushes the next-show time one day ahead.
 */
package com.jetbrains.php.promotion

import com.intellij.icons.AllIcons
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.jetbrains.php.PhpBundle

import java.time.Instant
import java.time.temporal.ChronoUnit

internal class PhpBirthdayDiscountShowNotificationEventTracker : EditorMouseListener, EditorMouseMotionListener {
  init {
    // Not active in unit tests and headless environments
    val app = ApplicationManager.getApplication()
    // Throwing this exception from the constructor tells the platform not to register the listener
    // at all in these environments.
    if (app.isUnitTestMode || app.isHeadlessEnvironment) throw ExtensionNotApplicableException.create()
  }

  override fun mouseClicked(event: EditorMouseEvent) {
    checkActivity(event.editor.project)
  }

  override fun mouseMoved(event: EditorMouseEvent) {
    checkActivity(event.editor.project)
  }

  private fun checkActivity(project: Project?) {
    if (!isDiscountAvailable()) {
      return
    }

    val phpBirthdayState = PhpBirthdayDiscountPersistentState.instance.state
    if (phpBirthdayState.notificationShowedCount >= MAX_SHOWN_TIMES) {
      return
    }

    val now = Instant.now()
    // lastActivityTime is refreshed on every event, so this condition only holds when the user
    // returns after at least five idle minutes. For example, a move at 10:00 followed by one at
    // 10:07 qualifies, while a steady stream of moves never does.
    if (now.toEpochMilli() >= phpBirthdayState.nextTimeToShowNotificationEpochMillis &&
        lastActivityTime.plus(5, ChronoUnit.MINUTES) <= now) {
      showPhpBirthdayDiscountNotification(project)
      phpBirthdayState.notificationShowedCount += 1
      // After a show at time T, no further show is possible before T plus one day. With
      // MAX_SHOWN_TIMES at 2, at most two shows ever happen.
      phpBirthdayState.nextTimeToShowNotificationEpochMillis = now.plus(1, ChronoUnit.DAYS).toEpochMilli()
    }
    // This is updated even when no notification is shown, which is what enforces the idle gap.
    lastActivityTime = Instant.now()
  }

  private fun showPhpBirthdayDiscountNotification(project: Project?) {
    val timesShown = PhpBirthdayDiscountPersistentState.instance.state.notificationShowedCount
    // The count is read before checkActivity increments it. The first show (count 0) therefore
    // uses the "buy" texts and the second (count 1) uses the "save" texts.
    val (notification: Notification, buttonName: String) = if (timesShown == 0) {
      Notification(
        "PHP Birthday Discount",
        PhpBundle.message("php.birthday.notification.1.title"),
        PhpBundle.message("php.birthday.notification.1.content"),
        NotificationType.INFORMATION
      ) to PhpBundle.message("php.birthday.button.buy")
    } else {
      Notification(
        "PHP Birthday Discount",
        PhpBundle.message("php.birthday.notification.2.title"),
        PhpBundle.message("php.birthday.notification.2.content"),
        NotificationType.INFORMATION
      ) to PhpBundle.message("php.birthday.button.save")
    }

    notification.setIcon(AllIcons.Ide.Gift)
      .setSuggestionType(true)
      .addAction(object : AnAction(buttonName) {
        override fun actionPerformed(e: AnActionEvent) {
          notification.expire()
        }
      })
      .notify(project)
  }
}
