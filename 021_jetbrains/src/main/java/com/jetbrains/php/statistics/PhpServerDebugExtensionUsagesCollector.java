/*
 * Reports the debug extension chosen for a project's PHP server, but only when the project defines
 * exactly one server. The server's debugger id is mapped to an extension, whose name becomes the
 * usage key with value 1.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractApplicationUsagesCollector;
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

public class PhpServerDebugExtensionUsagesCollector extends AbstractApplicationUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-server-debug-ext");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    PhpProjectConfigurationFacade projectConfigurationFacade;
    List<PhpServer> servers;
    // Projects with no servers or with more than one report nothing, so there is no need to pick
    // among several servers.
    if (!project.isDefault() && (projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(project)) != null &&
        (servers = projectConfigurationFacade.getServers()).size() == 1) {
      // track only single server from project;
      PhpServer phpServer = servers.get(0);
      // The single server stores only a debugger id; PhpDebugUtil resolves it to the extension
      // whose name is reported.
      PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(phpServer.getDebuggerId());
      return ContainerUtil.set(new UsageDescriptor(debugExtension.getName(), 1));
    }
    return Collections.emptySet();
  }
}
