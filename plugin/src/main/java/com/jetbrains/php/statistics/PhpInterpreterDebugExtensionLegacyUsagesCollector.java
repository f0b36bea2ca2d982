/*
 * Reports, for a non-default project, the name of the debug extension chosen for its PHP
 * interpreter as a single descriptor with count 1. An empty set results when the project is the
 * default one, when its configuration facade is missing or when no debug extension is set.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.debug.PhpDebugExtension;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpInterpreterDebugExtensionLegacyUsagesCollector extends AbstractProjectsUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-interpreter-debug-ext");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    if (project.isDefault()) {
      return Collections.emptySet();
    }

    PhpProjectConfigurationFacade projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(project);
    if (projectConfigurationFacade == null) return Collections.emptySet();

    PhpDebugExtension debugExtension = projectConfigurationFacade.getInterpreterDebugExtension();

    // No extension yields no usage at all, so projects without one are not counted under any name.
    return debugExtension == null
           ? Collections.emptySet()
           : ContainerUtil.set(new UsageDescriptor(debugExtension.getName(), 1));
  }
}
