/*
 * Reports whether the workshop was installed in a project, as feature-usage statistics under group
 * "php.workshop", version 2.
 */
package com.jetbrains.php.workshop.generation;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventFactoryKt;
import com.intellij.internal.statistic.eventLog.FeatureUsageData;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpWorkshopUsageCollector extends ProjectUsagesCollector {
  @NotNull
  @Override
  public String getGroupId() {
    return "php.workshop";
  }

  @Override
  public int getVersion() {
    return 2;
  }

  @NotNull
  @Override
  public Set<MetricEvent> getMetrics(@NotNull Project project) {
    // Default or disposed projects report nothing, and the service is not looked up for them.
    if (project.isDefault() || project.isDisposed()) {
      return Collections.emptySet();
    }
    PhpStormWorkshopService dataService = PhpStormWorkshopService.getInstance(project);
    if (!dataService.isEnabled()) {
      return Collections.emptySet();
    }
    // One "workshop" metric, always tagged with distribution "docker", is reported only once the
    // generator has set the flag.
    return Collections.singleton(MetricEventFactoryKt.newMetric("workshop", new FeatureUsageData().addData("distribution", "docker")));
  }
}
