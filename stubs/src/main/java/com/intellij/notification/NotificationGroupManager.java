// Stand-in for the IDE platform's NotificationGroupManager: finds notification groups by id.
package com.intellij.notification;

public class NotificationGroupManager {
  private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

  public static NotificationGroupManager getInstance() {
    return INSTANCE;
  }

  public NotificationGroup getNotificationGroup(String groupId) {
    return new NotificationGroup(groupId);
  }
}
