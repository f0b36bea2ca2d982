/*
 * Counts every PHP interpreter known to the application-wide manager and reports that count as a
 * single usage key.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractApplicationUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpInterpretersUsagesCollector extends AbstractApplicationUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-interpreters");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    PhpInterpretersManager interpretersManager;
    // getInstance takes no project, so the count is the same for every non-default project; the
    // project only serves to exclude the default one.
    if (!project.isDefault() && (interpretersManager = PhpInterpretersManager.getInstance()) != null) {
      int count = interpretersManager.getInterpreters().size();
      // With two interpreters configured, for example, the usage key is "2" with value 1.
      return ContainerUtil.set(new UsageDescriptor(String.valueOf(count), 1));
    }
    return Collections.emptySet();
  }
}
