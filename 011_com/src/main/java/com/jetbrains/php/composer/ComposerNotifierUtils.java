/*
 * Shows an information notification in the "Composer" notification group for a project, attaching
 * each given action to it.
 */
package com.jetbrains.php.composer;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class ComposerNotifierUtils {
  static void showNotification(Project project, @NotNull @Nls String title, @NotNull @Nls String message, NotificationAction @NotNull ... actions) {
    // The group is looked up by its id on every call, and its display id tags the notification
    // with that group.
    final Notification notification = new Notification(getNotificationGroup().getDisplayId(), title, message, NotificationType.INFORMATION);
    for (NotificationAction action : actions) {
      notification.addAction(action);
    }
    notification.notify(project);
  }

  private static NotificationGroup getNotificationGroup() {
    return NotificationGroupManager.getInstance().getNotificationGroup("Composer");
  }
}
