// Stand-in for the IDE platform's EventLogGroup: a named, versioned group of usage statistics events.
package com.intellij.internal.statistic.eventLog;

import com.intellij.internal.statistic.eventLog.events.EventId;

public class EventLogGroup {
  private final String myId;
  private final int myVersion;

  public EventLogGroup(String id, int version) {
    myId = id;
    myVersion = version;
  }

  public String getId() {
    return myId;
  }

  public EventId registerEvent(String eventId) {
    return new EventId(eventId);
  }
}
