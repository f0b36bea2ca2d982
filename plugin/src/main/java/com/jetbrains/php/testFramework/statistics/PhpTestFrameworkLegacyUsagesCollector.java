/*
 * Reports which PHP test framework types are configured, as usage statistics for the legacy
 * project-usages collector. Per-project usages come from getProjectUsages, which skips the default
 * project; application-level configurations are added once, after all projects, in
 * mergeUsagesPostProcess. Both paths go through collectUsages, which turns each matching
 * configuration into a string via toReportedData. Subclasses override toReportedData to change
 * what is reported while keeping the same collection.
 */
package com.jetbrains.php.testFramework.statistics;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.utils.StatisticsUtilKt;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkLegacyUsagesCollector extends AbstractProjectsUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-test-frameworks");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    // The default project yields no usages, so only real projects contribute per-project data.
    return project.isDefault() ? Collections.emptySet() : collectUsages(project);
  }

  @NotNull
  @Override
  protected Set<UsageDescriptor> mergeUsagesPostProcess(@NotNull Set<UsageDescriptor> usagesFromAllProjects) {
    // Report application-level configurations
    Set<UsageDescriptor> applicationUsages = collectUsages(null);

    // Application usages are collected once here rather than per project, so they are counted a
    // single time however many projects exist.
    return StatisticsUtilKt.merge(usagesFromAllProjects, applicationUsages);
  }

  @NotNull
  public Set<UsageDescriptor> collectUsages(@Nullable Project project) {
    // A null project asks for the application-level settings manager; if no manager is returned,
    // the method falls through to an empty set.
    PhpTestFrameworkSettingsManager testFrameworkSettings = PhpTestFrameworkSettingsManager.getInstance(project);
    if (testFrameworkSettings != null) {
      // Only configurations whose level matches the caller are reported, so project and
      // application configurations are never counted twice.
      boolean isProjectLevel = project != null;
      // Null strings from toReportedData are dropped, and collecting into a set removes
      // duplicates: two configurations of the same framework type give one string.
      Set<String> reportedDataOfConfigurations = testFrameworkSettings.getAllConfigurations()
        .stream()
        .filter(configuration -> configuration.isProjectLevel() == isProjectLevel)
        .map(c -> toReportedData(project, c))
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
      if (!reportedDataOfConfigurations.isEmpty()) {
        Set<UsageDescriptor> usages = ContainerUtil.newHashSet();
        for (String reportedData : reportedDataOfConfigurations) {
          // Each distinct string is reported with count 1, so the count marks presence, not the
          // number of configurations.
          usages.add(new UsageDescriptor(reportedData, 1));
        }

        return usages;
      }
    }

    return Collections.emptySet();
  }

  @Nullable
  protected String toReportedData(@Nullable Project project, @NotNull PhpTestFrameworkConfiguration config) {
    return config.getFrameworkType().getDisplayName();
  }
}
