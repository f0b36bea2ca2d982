/*
 * Shows Joomla notifications: notifyGlobally builds a notification in the "Joomla" group with the
 * given title, content, type and optional listener, and posts it for the given project, which may
 * be null.
 */
package com.jetbrains.php.joomla;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public class JoomlaUtil {

    public static void notifyGlobally(@Nullable Project project, String title, String content, NotificationType type, @Nullable NotificationListener listener) {
        new Notification("Joomla", title, content, type, listener).notify(project);
    }

    public static @Nullable String validateJoomlaFolder(String joomlaPath) {
        return null;
    }
}
