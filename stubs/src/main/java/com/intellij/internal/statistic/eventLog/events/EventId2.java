// Stand-in for the IDE platform's EventId2: a usage statistics event with two fields (logging sends nothing here).
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.openapi.project.Project;

import java.util.List;

public class EventId2<T1, T2> {
  private final String myEventId;
  private final EventField<T1> myField1;
  private final EventField<T2> myField2;

  public EventId2(String eventId, EventField<T1> field1, EventField<T2> field2) {
    myEventId = eventId;
    myField1 = field1;
    myField2 = field2;
  }

  public void log(T1 value1, T2 value2) {
  }

  public void log(Project project, T1 value1, T2 value2) {
  }

  public MetricEvent metric(T1 value1, T2 value2) {
    return new MetricEvent(myEventId, List.of(myField1.with(value1), myField2.with(value2)));
  }
}
