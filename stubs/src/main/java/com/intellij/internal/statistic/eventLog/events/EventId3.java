// Stand-in for the IDE platform's EventId3: a usage statistics event with three fields (logging sends nothing here).
package com.intellij.internal.statistic.eventLog.events;

public class EventId3<T1, T2, T3> {
  private final String myEventId;

  public EventId3(String eventId, EventField<T1> field1, EventField<T2> field2, EventField<T3> field3) {
    myEventId = eventId;
  }

  public void log(T1 value1, T2 value2, T3 value3) {
  }
}
