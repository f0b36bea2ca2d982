// Stand-in for the IDE platform's EventLogGroup: a named, versioned group of usage-statistics events.
package com.intellij.internal.statistic.eventLog;

import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;

import org.jetbrains.annotations.NotNull;

public class EventLogGroup {
  private final String myId;
  private final int myVersion;

  public EventLogGroup(@NotNull String id, int version) {
    myId = id;
    myVersion = version;
  }

  public @NotNull String getId() {
    return myId;
  }

  public int getVersion() {
    return myVersion;
  }

  public @NotNull VarargEventId registerVarargEvent(@NotNull String eventId, EventField<?>... fields) {
    return new VarargEventId(eventId, fields);
  }

  public <T> com.intellij.internal.statistic.eventLog.events.EventId1<T> registerEvent(String eventId,
                                                                                    com.intellij.internal.statistic.eventLog.events.EventField<T> field) {
    return new com.intellij.internal.statistic.eventLog.events.EventId1<>(eventId, field);
  }
}
