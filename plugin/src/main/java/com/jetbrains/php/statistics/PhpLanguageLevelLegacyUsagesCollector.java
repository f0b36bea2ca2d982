/*
 * Reports, for each non-default project, one usage named after the presentable form of the
 * project's configured PHP language level, under the "php-language-level" group. Default projects,
 * and projects for which the configuration facade returns null, yield an empty set.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpLanguageLevelLegacyUsagesCollector extends AbstractProjectsUsagesCollector {
  private static final String GROUP_ID = "php-language-level";

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    // A fresh descriptor is created from the constant id on every call rather than being cached.
    return GroupDescriptor.create(GROUP_ID);
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    if (!project.isDefault()) {
      PhpProjectConfigurationFacade manager = PhpProjectConfigurationFacade.getInstance(project);
      if (manager != null) {
        PhpLanguageLevel languageLevel = manager.getLanguageLevel();
        // Each project adds a value of 1 under its level's name, so the level itself is encoded in
        // the usage name.
        return ContainerUtil.set(new UsageDescriptor(languageLevel.getPresentableName(), 1));
      }
    }

    return Collections.emptySet();
  }
}
