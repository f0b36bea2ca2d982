// Stand-in for the IDE platform's SingletonNotificationManager: shows at most one notification of its kind at a time,
// expiring the previous one.
package org.jetbrains.notification;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

public class SingletonNotificationManager {
  private final NotificationGroup myGroup;
  private final NotificationType myType;
  private final NotificationListener myListener;
  private Notification myNotification;

  public SingletonNotificationManager(NotificationGroup group, NotificationType type) {
    this(group, type, null);
  }

  public SingletonNotificationManager(NotificationGroup group, NotificationType type, NotificationListener listener) {
    myGroup = group;
    myType = type;
    myListener = listener;
  }

  public synchronized void notify(String title, String content, Project project) {
    if (myNotification != null) myNotification.expire();
    myNotification = new Notification(myGroup.getDisplayId(), title, content, myType, myListener);
    myNotification.notify(project);
  }

  public synchronized void clear() {
    if (myNotification != null) myNotification.expire();
    myNotification = null;
  }
}
