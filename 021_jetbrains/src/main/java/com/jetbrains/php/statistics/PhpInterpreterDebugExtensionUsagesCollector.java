/*
 * Reports the name of the debug extension set on a project's PHP interpreter configuration, as one
 * usage with value 1.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractApplicationUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.debug.PhpDebugExtension;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpInterpreterDebugExtensionUsagesCollector extends AbstractApplicationUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-interpreter-debug-ext");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    PhpProjectConfigurationFacade projectConfigurationFacade;
    PhpDebugExtension debugExtension;
    // The conditions short-circuit left to right, so each lookup runs only after the previous one
    // succeeded. A default project, a missing facade or no configured debug extension all give an
    // empty set rather than a placeholder key.
    if (!project.isDefault() && (projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(project)) != null &&
        (debugExtension = projectConfigurationFacade.getInterpreterDebugExtension()) != null) {
      return ContainerUtil.set(new UsageDescriptor(debugExtension.getName(), 1));
    }
    return Collections.emptySet();
  }
}
