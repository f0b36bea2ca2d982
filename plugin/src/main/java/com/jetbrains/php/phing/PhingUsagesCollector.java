/*
 * Reports Phing usage for a project: one build.file event when at least one build file is
 * configured, and an empty set otherwise.
 */
package com.jetbrains.php.phing;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhingUsagesCollector extends ProjectUsagesCollector {
  /**
   * The group id php.phing and version 2 identify these events in the usage log.
   */
  private static final EventLogGroup GROUP = new EventLogGroup("php.phing", 2);
  private static final EventId BUILD_FILE_DESCRIPTOR = GROUP.registerEvent("build.file");

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  @NotNull
  public Set<MetricEvent> getMetrics(@NotNull Project project) {
   return collectUsages(project);
  }

  /**
   * Static, so it is callable without a collector instance. It yields at most one metric, however
   * many build files exist.
   */
  @NotNull
  static Set<MetricEvent> collectUsages(@NotNull Project project) {
    PhingStateService service = PhingStateService.getInstance(project);
    if (service.getBuildFiles().size() > 0) {
      return Collections.singleton(BUILD_FILE_DESCRIPTOR.metric());
    }
    return Collections.emptySet();
  }
}
