// Stand-in for the IDE platform's MetricEvent: one usage statistics event.
package com.intellij.internal.statistic.beans;

public class MetricEvent {
  private final String myEventId;

  private final java.util.List<com.intellij.internal.statistic.eventLog.events.EventPair<?>> myData;

  public MetricEvent(String eventId) {
    this(eventId, java.util.List.of());
  }

  public MetricEvent(String eventId, java.util.List<? extends com.intellij.internal.statistic.eventLog.events.EventPair<?>> data) {
    myEventId = eventId;
    myData = java.util.List.copyOf(data);
  }

  /** The fields of the event with their values. */
  public java.util.List<com.intellij.internal.statistic.eventLog.events.EventPair<?>> getData() {
    return myData;
  }

  public String getEventId() {
    return myEventId;
  }
}
