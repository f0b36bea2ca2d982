// Stand-in for the IDE platform's VarargEventId: a usage-statistics event with any of its registered fields; logging records nothing here.
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both log methods record nothing here, unlike the platform's VarargEventId, which writes events
 * to the statistics log.
 */
public class VarargEventId {
  private final String myEventId;
  private final List<EventField<?>> myFields;

  public VarargEventId(@NotNull String eventId, EventField<?>... fields) {
    myEventId = eventId;
    myFields = List.of(fields);
  }

  public @NotNull String getEventId() {
    return myEventId;
  }

  public void log(@Nullable Project project, EventPair<?>... pairs) {
  }

  public void log(@Nullable Project project, List<? extends EventPair<?>> pairs) {
  }

  public com.intellij.internal.statistic.beans.MetricEvent metric(EventPair<?>... pairs) {
    return metric(List.of(pairs));
  }

  public com.intellij.internal.statistic.beans.MetricEvent metric(List<? extends EventPair<?>> pairs) {
    return new com.intellij.internal.statistic.beans.MetricEvent(myEventId, pairs);
  }
}
