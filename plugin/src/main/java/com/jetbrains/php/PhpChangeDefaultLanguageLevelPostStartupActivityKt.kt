/*
 * Shows an information notification in the PHP group saying the language level was raised to one
 * found in project usage, with an action to revert it. The revert action records the reversion for
 * usage statistics and writes the previous level back into the shared configuration. It then bumps
 * the language-level modification tracker so dependent caches recompute, and expires the
 * notification.
 */
@file:JvmName("PhpChangeDefaultLanguageLevelPostStartupActivityKt")

package com.jetbrains.php

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import com.jetbrains.php.config.PhpProjectSharedConfiguration

/**
 * This is a getter, so the group is looked up on each access rather than cached when the file
 * loads.
 */
private val notificationGroup: NotificationGroup
  get() = NotificationGroupManager.getInstance().getNotificationGroup("PHP")

internal fun notifyAboutChangedLanguageLevel(
  project: Project,
  configuration: PhpProjectSharedConfiguration.State,
  currentLevel: PhpLanguageLevel,
  maxUsedLanguageLevel: PhpLanguageLevel,
) {
  val notification = notificationGroup.createNotification(
    PhpBundle.message("notification.content.language.level.was.changed.to.based.on.project.usage", maxUsedLanguageLevel.presentableName),
    NotificationType.INFORMATION,
  )
  notification.addAction(
    object : AnAction(PhpBundle.message("action.revert.back.to.text", currentLevel.presentableName)) {
      override fun actionPerformed(e: AnActionEvent) {
        PhpLanguageLevelChangeUsageCollector.triggerLanguageLevelChangeReverted(project, currentLevel, maxUsedLanguageLevel)
        configuration.languageLevel = currentLevel
        PhpProjectConfigurationFacade.LANGUAGE_LEVEL_CHANGED_MODIFICATION_TRACKER.incModificationCount()
        notification.expire()
      }
    }
  )
  Notifications.Bus.notify(notification, project)
}
