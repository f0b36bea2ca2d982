/*
 * Reports the number of PHP servers configured for the project as one usage keyed by that count as
 * text with value 1. The default project and a missing configuration facade report nothing.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpServersUsagesCollector extends ProjectUsagesCollector {
  private static final String GROUP_ID = "statistics.php.server.count";

  @NotNull
  @Override
  public String getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getUsages(@NotNull Project project) {
    if (!project.isDefault()) {
      PhpProjectConfigurationFacade configurationFacade = PhpProjectConfigurationFacade.getInstance(project);
      if (configurationFacade != null) {
        // An empty server list is still reported here, under key "0"; for example, three
        // configured servers give key "3" with value 1.
        int count = configurationFacade.getServers().size();
        return ContainerUtil.set(new UsageDescriptor(String.valueOf(count), 1));
      }
    }
    return Collections.emptySet();
  }
}
