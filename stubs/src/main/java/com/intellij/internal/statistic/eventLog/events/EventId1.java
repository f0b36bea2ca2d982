// Stand-in for the IDE platform's EventId1: a usage statistics event with one field (logging sends nothing here).
package com.intellij.internal.statistic.eventLog.events;

public class EventId1<T> {
  private final String myEventId;
  private final EventField<T> myField;

  public EventId1(String eventId, EventField<T> field) {
    myEventId = eventId;
    myField = field;
  }

  public void log(T value) {
  }

  public void log(com.intellij.openapi.project.Project project, T value) {
  }

  public com.intellij.internal.statistic.beans.MetricEvent metric(T value) {
    return new com.intellij.internal.statistic.beans.MetricEvent(myEventId, java.util.List.of(myField.with(value)));
  }
}
