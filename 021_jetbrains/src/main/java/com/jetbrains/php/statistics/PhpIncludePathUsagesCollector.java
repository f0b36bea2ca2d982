/*
 * Reports, for each real project, the number of entries in its effective PHP include path, as a
 * single usage keyed by that number.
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

public class PhpIncludePathUsagesCollector extends AbstractApplicationUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-include-path");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    PhpProjectConfigurationFacade configurationFacade;
    // The facade is looked up only for non-default projects; the default project or a missing
    // facade gives an empty set.
    if (!project.isDefault() && (configurationFacade = PhpProjectConfigurationFacade.getInstance(project)) != null) {
      int count = configurationFacade.getEffectiveIncludePath().length;
      // The array length becomes the key with value 1, e.g. an empty include path yields "0" and
      // two entries yield "2".
      return ContainerUtil.set(new UsageDescriptor(String.valueOf(count), 1));
    }
    return Collections.emptySet();
  }
}
