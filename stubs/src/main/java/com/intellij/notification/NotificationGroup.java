// Stand-in for the IDE platform's NotificationGroup: a named kind of notification and where it shows.
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NotificationGroup {
  private final String myId;

  public NotificationGroup(@NotNull String id) {
    myId = id;
  }

  /**
   * The display type and log flag are ignored here; the platform's group keeps them.
   */
  public NotificationGroup(@NotNull String id, @NotNull NotificationDisplayType displayType, boolean logByDefault) {
    this(id);
  }

  public static NotificationGroup balloonGroup(@NotNull String id) {
    return new NotificationGroup(id);
  }

  public @NotNull String getDisplayId() {
    return myId;
  }

  public Notification createNotification(@NotNull String title, @NotNull String content, @NotNull NotificationType type) {
    return new Notification(myId, title, content, type);
  }

  public static NotificationGroup toolWindowGroup(@NotNull String id, @NotNull String toolWindowId, boolean logByDefault) {
    return new NotificationGroup(id);
  }

  public Notification createNotification(@NotNull String content, @NotNull NotificationType type) {
    return new Notification(myId, content, type);
  }

  public Notification createNotification(@NotNull String title, @NotNull String content, @NotNull NotificationType type,
                                         @Nullable Object listener) {
    // The listener is ignored here; the platform's group attaches it to the notification.
    return new Notification(myId, title, content, type);
  }

  /** Registers a group title (not shown here) and gives back the id. */
  public static String createIdWithTitle(@NotNull String id, @NotNull String title) {
    return id;
  }

  public Notification createNotification(@NotNull String content, @NotNull com.intellij.openapi.ui.MessageType type) {
    NotificationType notificationType = switch (type) {
      case ERROR -> NotificationType.ERROR;
      case WARNING -> NotificationType.WARNING;
      default -> NotificationType.INFORMATION;
    };
    return createNotification(content, notificationType);
  }
}
