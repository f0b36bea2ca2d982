// Stand-in for the IDE platform's ProjectUsagesCollector: reports usage metrics of a project.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.Set;

public abstract class ProjectUsagesCollector {
  public EventLogGroup getGroup() {
    return null;
  }

  protected Set<MetricEvent> getMetrics(Project project) {
    return Collections.emptySet();
  }

  // The older form: a group named by id and usages counted per key.
  public String getGroupId() {
    return getClass().getName();
  }

  public Set<UsageDescriptor> getUsages(Project project) {
    return Collections.emptySet();
  }

  /** Whether getMetrics must run inside a read action. */
  protected boolean requiresReadAccess() {
    return false;
  }

  /** Whether getMetrics needs the indexes ready. */
  protected boolean requiresSmartMode() {
    return false;
  }
}
