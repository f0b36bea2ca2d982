// Stand-in for the IDE platform's EventLogGroup: a named, versioned group of usage statistics events.
package com.intellij.internal.statistic.eventLog;

import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;

/**
 * The events registered here are only returned, each built from its id and fields; the group keeps
 * no record of them, and its version is never read.
 */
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

  public VarargEventId registerVarargEvent(String eventId, EventField<?>... fields) {
    return new VarargEventId(eventId, fields);
  }

  public EventId registerEvent(String eventId) {
    return new EventId(eventId);
  }

  public <T> com.intellij.internal.statistic.eventLog.events.EventId1<T> registerEvent(String eventId,
                                                                                    com.intellij.internal.statistic.eventLog.events.EventField<T> field) {
    return new com.intellij.internal.statistic.eventLog.events.EventId1<>(eventId, field);
  }

  public <T1, T2> com.intellij.internal.statistic.eventLog.events.EventId2<T1, T2> registerEvent(String eventId, EventField<T1> field1,
                                                                                              EventField<T2> field2) {
    return new com.intellij.internal.statistic.eventLog.events.EventId2<>(eventId, field1, field2);
  }

  public <T1, T2, T3> com.intellij.internal.statistic.eventLog.events.EventId3<T1, T2, T3> registerEvent(String eventId, EventField<T1> field1,
                                                                                                      EventField<T2> field2, EventField<T3> field3) {
    return new com.intellij.internal.statistic.eventLog.events.EventId3<>(eventId, field1, field2, field3);
  }
}
