/*
 * Reports, for a project, which PHP extensions its runtime configuration lists and whether each is
 * enabled, under the "php-extensions" statistics group.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.CollectUsagesException;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpRuntimeConfiguration;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpExtensionsUsagesCollector extends AbstractProjectsUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-extensions");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) throws CollectUsagesException {
    final PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(project);
    final Map<String, Boolean> extensions = runtimeConfiguration.getExtensions();
    // With no extensions configured, one "Default" usage is reported instead of an empty set.
    if (extensions.isEmpty()) {
      return Collections.singleton(new UsageDescriptor("Default"));
    }
    // Each entry becomes one usage named by the extension and its state, for example "curl
    // enabled" or "xdebug disabled"; the result is a set, so equal strings collapse into one.
    final Set<UsageDescriptor> result = StreamEx.of(extensions.entrySet())
                                                .map(entry -> entry.getKey() + " " +
                                                              (entry.getValue() ? "enabled" : "disabled"))
                                                .map(UsageDescriptor::new)
                                                .toSet();

    return result;
  }
}
