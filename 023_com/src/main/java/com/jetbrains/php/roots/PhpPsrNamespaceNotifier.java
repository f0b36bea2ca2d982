/*
 * Shows informational balloon notifications about namespace-root detection in one notification
 * group, optionally with an action that opens the Directories settings page. createViewAction
 * builds that action only in PhpStorm and returns null elsewhere. Its result can be passed
 * straight to the action overload of showNotification, which then adds no action.
 */
package com.jetbrains.php.roots;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsrNamespaceNotifier {
  private static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.balloonGroup(PhpBundle.message("actions.detect.namespace.roots.notification.id"));

  @Nullable
  public static NotificationAction createViewAction(@Nullable final Project project, @NotNull String text) {
    if (!PlatformUtils.isPhpStorm()) {
      return null;
    }
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull final Notification notification) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, "Directories");
        // Expiring the notification closes the balloon once the settings page has been opened from
        // it.
        notification.expire();
      }
    };
  }

  public static void showNotification(@Nullable Project project, @NotNull String title, @NotNull String message, @Nullable NotificationAction action) {
    Notification notification = new Notification(NOTIFICATION_GROUP.getDisplayId(), title, message, NotificationType.INFORMATION);
    if (action != null) {
      notification.addAction(action);
    }
    Notifications.Bus.notify(notification, project);
  }

  /**
   * This variant takes a listener instead of an action, which handles hyperlink clicks inside the
   * message.
   */
  public static void showNotification(Project project, @NotNull String title, @NotNull String message, @Nullable NotificationListener listener) {
    Notification notification = new Notification(NOTIFICATION_GROUP.getDisplayId(), title, message, NotificationType.INFORMATION, listener);
    Notifications.Bus.notify(notification, project);
  }
}
