// Stand-in for the IDE platform's AbstractProjectsUsagesCollector: reports feature usage per project
// (here nothing is collected or sent).
package com.intellij.internal.statistic;

import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public abstract class AbstractProjectsUsagesCollector {
  public abstract @NotNull GroupDescriptor getGroupId();

  public abstract @NotNull Set<UsageDescriptor> getProjectUsages(@NotNull Project project) throws CollectUsagesException;

  // Adds what no single project holds once the per-project usages are summed; here nothing.
  protected @NotNull Set<UsageDescriptor> mergeUsagesPostProcess(@NotNull Set<UsageDescriptor> usagesFromAllProjects) {
    return usagesFromAllProjects;
  }
}
