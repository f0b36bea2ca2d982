/*
 * Reports, for each non-default project, a single usage whose name is the number of PHP
 * interpreters known to the project's interpreters manager, filed under the shared
 * "php-interpreters" group. A default project, or a project with no manager instance, contributes
 * an empty set instead.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpInterpretersLegacyUsagesCollector extends AbstractProjectsUsagesCollector {
  /**
   * Built once when the class loads, so every call to getGroupId returns the same descriptor
   * instance.
   */
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-interpreters");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    // The default project is skipped so that only real projects are counted.
    if (!project.isDefault()) {
      PhpInterpretersManager interpretersManager = PhpInterpretersManagerImpl.getInstance(project);
      if (interpretersManager != null) {
        // The interpreter count travels in the usage name, not the value: three interpreters give
        // a usage named "3" with value 1.
        return ContainerUtil
          .set(new UsageDescriptor(String.valueOf(interpretersManager.getInterpreters().size()), 1)
        );
      }
    }

    return Collections.emptySet();
  }
}
