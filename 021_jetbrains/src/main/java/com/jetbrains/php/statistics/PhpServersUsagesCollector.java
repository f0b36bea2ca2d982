/*
 * Reports, for each real project, how many PHP servers it configures, as a single usage keyed by
 * that count.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractApplicationUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Usages collector fetches size of list of servers configured in current project
 */
public class PhpServersUsagesCollector extends AbstractApplicationUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-servers");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    PhpProjectConfigurationFacade configurationFacade;
    // Only non-default projects with an available configuration facade are measured; anything else
    // yields an empty set.
    if (!project.isDefault() && (configurationFacade = PhpProjectConfigurationFacade.getInstance(project)) != null) {
      int count = configurationFacade.getServers().size();
      // The count becomes the key text with value 1, so a project with no servers reports "0" and
      // one with four reports "4".
      return ContainerUtil.set(new UsageDescriptor(String.valueOf(count), 1));
    }
    return Collections.emptySet();
  }
}
