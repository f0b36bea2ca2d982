/*
 * Shows informational balloon notifications for Composer. The single static method builds a
 * notification in a shared balloon group, attaches the given actions in order, and posts it on the
 * notification bus for the given project.
 */
package com.jetbrains.php.composer;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;

public class ComposerNotifierUtils {

  /**
   * Built once when the class loads, so every notification sent here shares one group whose
   * display name comes from the bundle.
   */
  private static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.balloonGroup(
    PhpBundle.message("framework.composer.name.composer"));

  static void showNotification(Project project,
                               @NotNull String title,
                               @NotNull String message,
                               @NotNull NotificationAction ... actions) {
    // The last argument is the listener; null leaves user interaction to the attached actions.
    Notification notification = new Notification(NOTIFICATION_GROUP.getDisplayId(),
                                                 title,
                                                 message,
                                                 NotificationType.INFORMATION,
                                                 null);
    // With no actions passed, the varargs array is empty and the notification has no action links.
    for (NotificationAction action : actions) {
      notification.addAction(action);
    }
    Notifications.Bus.notify(notification, project);
  }
}
