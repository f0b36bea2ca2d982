/*
 * Deprecated project usages collector reporting Composer executable statistics under the fixed
 * group "composer executable". It holds no state of its own and passes each project to
 * ComposerExecutableCollector.collectUsages, returning that set unchanged.
 */
package com.jetbrains.php.composer.statistics;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnstableApiUsage")
@Deprecated
public class LegacyComposerExecutableCollector extends AbstractProjectsUsagesCollector {

  /**
   * Created once per class, so every getGroupId call returns the same descriptor instance.
   */
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("composer executable");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    return ComposerExecutableCollector.collectUsages(project);
  }
}
