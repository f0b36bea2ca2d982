/*
 * Helpers for settings forms and notifications. Two path validators return an error message, or
 * null when the path is acceptable. A third helper shows a notification in the Joomla group whose
 * actions are built from that notification.
 */
package com.jetbrains.php.joomla;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class JoomlaUtil {

  /**
   * Accepts only a path to an existing local file that is not a directory. A blank path, a path
   * that does not exist and a directory all give the same error message.
   */
  public static String validateJoomlaConfigFolder(String myConfigPathFieldText) {
    if (StringUtil.isEmptyOrSpaces(myConfigPathFieldText)) {
      return JoomlaBundle.message("joomla.validate.config.message");
    }
    final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(myConfigPathFieldText);
    if (file != null && !file.isDirectory()) {
       ;
    }
    else {
      return JoomlaBundle.message("joomla.validate.config.message");
    }
    return null;
  }

  public static void notifyGlobally(@Nullable Project project,
                                    String title,
                                    String message,
                                    NotificationType notificationType,
                                    Function<Notification, AnAction>... actions) {
    Notification notification = new Notification(JoomlaBundle.NOTIFICATION_ID, title, message, notificationType, null);
    // Each generator receives the notification itself, so the action it builds can refer to that
    // notification.
    for (Function<Notification, AnAction> actionGenerator : actions) {
      notification.addAction(actionGenerator.apply(notification));
    }
    Notifications.Bus.notify(notification, project);
  }

  /**
   * Same checks as the config validator, except that the path must be an existing directory. A
   * blank or missing path and a plain file are rejected with one message.
   */
  @Nullable
  public static String validateJoomlaFolder(String path) {
    if (StringUtil.isEmptyOrSpaces(path)) {
      return JoomlaBundle.message("joomla.validate.directory.message");
    }
    final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
    if (file != null && file.isDirectory()) {
       ;
    }
    else {
      return JoomlaBundle.message("joomla.validate.directory.message");
    }
    return null;
  }
}
