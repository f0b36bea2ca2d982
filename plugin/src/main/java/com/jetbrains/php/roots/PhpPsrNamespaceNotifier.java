/*
 * Builds and posts information notifications about PHP namespace root detection, optionally with
 * buttons that open the directories settings or remove every source folder from each module. Both
 * action factories return null outside PhpStorm. Their results can be passed as the trailing
 * actions of showNotification, which adds them in order to a notification from the shared group
 * and posts it.
 */
package com.jetbrains.php.roots;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPsrNamespaceNotifier {
  /**
   * Resolved once at class initialisation and shared by every notification this class posts.
   */
  private static final NotificationGroup NOTIFICATION_GROUP =
    NotificationGroupManager.getInstance().getNotificationGroup("PHP PSR-0 Namespace Root Detection");

  @Nullable
  public static NotificationAction createViewAction(@Nullable Project project, @NotNull @NlsContexts.NotificationContent String text) {
    // Outside PhpStorm no action is built, so callers get null instead of a button.
    if (!PlatformUtils.isPhpStorm()) {
      return null;
    }

    return new NotificationAction(text) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        ShowSettingsUtil.getInstance().showSettingsDialog(
          project,
          PhpBundle.message("directories")
        );
        // Expiring after the dialog opens closes the notification, so its button is not offered
        // again.
        notification.expire();
      }
    };
  }

  public static NotificationAction createRevertAction(@NotNull @NlsContexts.NotificationContent String text) {
    if (!PlatformUtils.isPhpStorm()) {
      return null;
    }

    return new NotificationAction(text) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        // The project comes from the event rather than being captured as in createViewAction; with
        // no project, nothing changes and the notification stays open.
        if (e.getProject() == null) {
          return;
        }

        for (Module m : ModuleManager.getInstance(e.getProject()).getModules()) {
          // Each module gets its own modifiable model, which must be committed for the cleared
          // folders to take effect; the commit runs inside a write action.
          ModifiableRootModel modifiableRootModel = ModuleRootManager.getInstance(m).getModifiableModel();
          for (ContentEntry entry : modifiableRootModel.getContentEntries()) {
            // Only source folders are cleared; the content roots themselves remain.
            entry.clearSourceFolders();
          }
          WriteAction.run(modifiableRootModel::commit);
        }

        notification.expire();
      }
    };
  }

  public static void showNotification(@Nullable Project project,
                                      @NotNull @NlsContexts.NotificationTitle String title,
                                      @NotNull @NlsContexts.NotificationContent String message,
                                      NotificationAction @Nullable ... actions) {
    Notification notification = NOTIFICATION_GROUP.createNotification(title, message, NotificationType.INFORMATION);
    // A null array adds no actions, but the notification is still posted.
    if (actions != null) {
      for (NotificationAction action : actions) {
        notification.addAction(action);
      }
    }
    // With a null project the notification is not tied to any project.
    Notifications.Bus.notify(notification, project);
  }

  /** Posts the bundle message with the given key under the namespace roots title. */
  public static void showNotificationByMessageId(@Nullable Project project, @NotNull String messageId) {
    // No actions are passed, so the varargs arrive as an empty array rather than null.
    showNotification(project, PhpBundle.message("actions.detect.namespace.roots.notification.title"), PhpBundle.message(messageId));
  }
}
