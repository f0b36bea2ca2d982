// Stand-in for the IDE platform's EventId: a usage statistics event without data.
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.beans.MetricEvent;

public class EventId {
  private final String myEventId;

  public EventId(String eventId) {
    myEventId = eventId;
  }

  public MetricEvent metric() {
    return new MetricEvent(myEventId);
  }


  /** Records the event for the project; nothing is sent here. */
  public void log(com.intellij.openapi.project.Project project) {
  }

  /** Records the event (nothing is sent here). */
  public void log() {
  }
}
