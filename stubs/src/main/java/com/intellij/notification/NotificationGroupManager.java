// Stand-in for the IDE platform's NotificationGroupManager: finds the notification groups that the META-INF/plugin.xml
// files register (<notificationGroup id=".." displayType=".."/>) by id; an id that none registers has no group.
package com.intellij.notification;

import java.util.Map;

public class NotificationGroupManager {
  private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();
  private Map<String, NotificationGroup> myGroups;

  public static NotificationGroupManager getInstance() {
    return INSTANCE;
  }

  public synchronized NotificationGroup getNotificationGroup(String groupId) {
    if (myGroups == null) {
      myGroups = new java.util.HashMap<>();
      for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(NotificationGroupManager.class.getClassLoader(),
                                                                                              "notificationGroup")) {
        String type = entry.getAttribute("displayType");
        myGroups.put(entry.getAttribute("id"), new NotificationGroup(entry.getAttribute("id"), type.isEmpty()
                                                                                                 ? NotificationDisplayType.BALLOON
                                                                                                 : NotificationDisplayType.valueOf(type), true));
      }
    }
    return myGroups.get(groupId);
  }
}
