// Stand-in for the IDE platform's Notifications: shows balloon messages (here: nothing is shown).
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public interface Notifications {
  final class Bus {
    public static void notify(@NotNull Notification notification) {
    }

    public static void notify(@NotNull Notification notification, @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    }
  }
}
