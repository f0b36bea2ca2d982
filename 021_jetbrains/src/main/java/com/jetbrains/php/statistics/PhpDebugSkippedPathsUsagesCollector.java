/*
 * Reports, for each real project, how many files its PHP debug settings mark as skipped, as a
 * single usage keyed by that count.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractApplicationUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.debug.PhpDebugSkippedPathsConfiguration;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpDebugSkippedPathsUsagesCollector extends AbstractApplicationUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-debug-skipped-paths");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    PhpDebugSkippedPathsConfiguration skippedPathsSettings;
    // The assignment sits inside the condition so the configuration lookup happens only for
    // non-default projects. The default project, or a missing configuration, yields an empty set.
    if (!project.isDefault() && (skippedPathsSettings = PhpDebugSkippedPathsConfiguration.getInstance(project)) != null) {
      int count = skippedPathsSettings.getState().getSkippedFiles().size();
      // The key is the count as text with value 1, so 3 skipped files gives the usage "3".
      return ContainerUtil.set(new UsageDescriptor(String.valueOf(count), 1));
    }
    return Collections.emptySet();
  }
}
