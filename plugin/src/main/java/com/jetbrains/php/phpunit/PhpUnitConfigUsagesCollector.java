/*
 * Reports which PhpUnit configuration load methods are in use as usage-statistics entries, one
 * entry with count 1 for each distinct load-method name. Per-project collection uses only
 * configurations marked project-level. mergeUsagesPostProcess adds the non-project-level
 * configurations once, by calling collectUsages with a null project and merging the result into
 * the set gathered from all projects.
 */
package com.jetbrains.php.phpunit;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.utils.StatisticsUtilKt;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitConfigUsagesCollector extends AbstractProjectsUsagesCollector {
  private final static GroupDescriptor GROUP_ID = GroupDescriptor.create("phpunit-config-type");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    // The default project contributes no usages.
    return !project.isDefault() ? collectUsages(project) : Collections.emptySet();
  }

  @NotNull
  @Override
  protected Set<UsageDescriptor> mergeUsagesPostProcess(@NotNull Set<UsageDescriptor> usagesFromAllProjects) {
    // A null project makes collectUsages select the configurations that are not project-level.
    return StatisticsUtilKt.merge(usagesFromAllProjects, collectUsages(null));
  }

  @NotNull
  public Set<UsageDescriptor> collectUsages(@Nullable Project project) {
    PhpUnitSettingsManager settingsManager = PhpUnitSettingsManager.getInstance(project);
    if (settingsManager == null) {
      return Collections.emptySet();
    }

    boolean isProjectLevel = project != null;
    // The set removes duplicates, so two configurations with the same load method produce a single
    // descriptor.
    Set<String> distinctTypes = settingsManager.getAllSettings().stream().filter(config -> config.isProjectLevel() == isProjectLevel)
      .map((config) -> config.getLoadMethod().name()).collect(Collectors.toSet());
    if (distinctTypes.isEmpty()) {
      return Collections.emptySet();
    }

    Set<UsageDescriptor> result = ContainerUtil.newHashSet();
    for (String version: distinctTypes) {
      // The count is always 1, however many configurations share the load method; the loop
      // variable holds the load-method name.
      result.add(new UsageDescriptor(version, 1));
    }

    return result;
  }
}
