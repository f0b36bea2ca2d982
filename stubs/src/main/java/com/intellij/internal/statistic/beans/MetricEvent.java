// Stand-in for the IDE platform's MetricEvent: one usage statistics event.
package com.intellij.internal.statistic.beans;

public class MetricEvent {
  private final String myEventId;

  public MetricEvent(String eventId) {
    myEventId = eventId;
  }

  public String getEventId() {
    return myEventId;
  }
}
