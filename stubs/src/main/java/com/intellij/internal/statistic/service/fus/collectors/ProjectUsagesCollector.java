// Stand-in for the IDE platform's ProjectUsagesCollector: reports usage metrics of a project.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.Set;

public abstract class ProjectUsagesCollector {
  public abstract EventLogGroup getGroup();

  public Set<MetricEvent> getMetrics(Project project) {
    return Collections.emptySet();
  }
}
