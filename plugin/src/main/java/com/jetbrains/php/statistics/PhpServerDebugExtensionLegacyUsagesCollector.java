/*
 * Reports which PHP debug extension a project's server uses. Only a non-default project with
 * exactly one configured PHP server yields a usage: the name of the debug extension looked up by
 * that server's debugger id, with count 1. Every other case returns an empty set.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpServerDebugExtensionLegacyUsagesCollector extends AbstractProjectsUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-server-debug-ext");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    // The default project is skipped, as are projects whose configuration facade is null.
    if (!project.isDefault()) {
      PhpProjectConfigurationFacade projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(project);
      if (projectConfigurationFacade != null) {
        List<PhpServer> servers = projectConfigurationFacade.getServers();
        // Projects with zero or several servers report nothing, so the lookup always involves
        // exactly one server.
        if (servers.size() == 1) {
          PhpServer phpServer = servers.get(0);
          PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(phpServer.getDebuggerId());
          return ContainerUtil.set(new UsageDescriptor(debugExtension.getName(), 1));
        }
      }
    }

    return Collections.emptySet();
  }
}
