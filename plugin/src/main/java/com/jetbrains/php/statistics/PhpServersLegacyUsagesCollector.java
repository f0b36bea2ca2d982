/*
 * Reports how many PHP servers a non-default project has configured, as a single usage whose key
 * is the count and whose value is 1. A default project, or one without a configuration facade,
 * gives an empty set.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpServersLegacyUsagesCollector extends AbstractProjectsUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-servers");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    if (!project.isDefault()) {
      PhpProjectConfigurationFacade configurationFacade = PhpProjectConfigurationFacade.getInstance(project);
      if (configurationFacade != null) {
        int serverCount = configurationFacade.getServers().size();
        // The count becomes the key, e.g. three servers give usage "3" with value 1, and no
        // servers give "0".
        return ContainerUtil.set(new UsageDescriptor(String.valueOf(serverCount), 1));
      }
    }

    return Collections.emptySet();
  }
}
