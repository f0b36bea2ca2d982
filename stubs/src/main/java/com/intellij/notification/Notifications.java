// Stand-in for the IDE platform's Notifications: shows balloon messages (here: each is printed, title and
// text).
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public interface Notifications {
  final class Bus {
    public static void notify(@NotNull Notification notification) {
      // The IDE shows a balloon apart from the consoles: text given to a console before it prints first, not around it.
      if (!Thread.currentThread().getName().equals("alarm")) com.intellij.util.Alarm.awaitQueued();
      System.out.println(notification.getTitle().isEmpty() ? notification.getContent()
                                                           : notification.getTitle() + ": " + notification.getContent());
    }

    public static void notify(@NotNull Notification notification, @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
      notify(notification);
    }
  }
}
