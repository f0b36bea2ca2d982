/*
 * Reports how the project's PHP servers are spread across debugger extensions, as one usage per
 * extension keyed by its id, with the number of servers using it as the value. getUsages maps each
 * server's debugger id to an extension through PhpDebugUtil, groups equal extensions, counts each
 * group and turns every group into a usage. An empty server list, the default project or a missing
 * facade gives no usages.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.MoreCollectors;

import org.jetbrains.annotations.NotNull;

public class PhpServerDebugExtensionUsagesCollector extends ProjectUsagesCollector {
  private static final String GROUP_ID = "statistics.php.server.debugger";

  @NotNull
  @Override
  public String getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getUsages(@NotNull Project project) {
    if (!project.isDefault()) {
      PhpProjectConfigurationFacade projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(project);
      if (projectConfigurationFacade != null) {
        List<PhpServer> servers = projectConfigurationFacade.getServers();
        if (!servers.isEmpty()) {
          Map<PhpDebugExtension, Integer> extensions = servers
            .stream()
              .map(server -> PhpDebugUtil.getDebugExtensionByDebuggerId(server.getDebuggerId()))
            .collect(Collectors.groupingBy(type -> type, MoreCollectors.countingInt()));
          Set<UsageDescriptor> usages = new THashSet<UsageDescriptor>();
          for (Map.Entry<PhpDebugExtension, Integer> extension : extensions.entrySet()) {
            usages.add(new UsageDescriptor(extension.getKey().getId(), extension.getValue()));
          }
          return usages;
        }
      }
    }
    return Collections.emptySet();
  }
}
