// Stand-in for the IDE platform's NotificationGroup: notifications of one kind, registered in plugin.xml.
package com.intellij.notification;

public class NotificationGroup {
  private final String myId;

  public NotificationGroup(String id) {
    myId = id;
  }

  public Notification createNotification(String content, NotificationType type) {
    return new Notification(myId, content, type);
  }
}
