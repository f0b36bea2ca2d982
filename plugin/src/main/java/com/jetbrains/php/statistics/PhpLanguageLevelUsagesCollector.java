/*
 * Reports, for each non-default project, one usage named after the presentable name of the
 * configured PHP language level, under the "statistics.php.language.level" group. A default
 * project, or a missing configuration facade, produces an empty set.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpLanguageLevelUsagesCollector extends ProjectUsagesCollector {
  private static final String GROUP_ID = "statistics.php.language.level";

  @NotNull
  @Override
  public String getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getUsages(@NotNull Project project) {
    if (!project.isDefault()) {
      PhpProjectConfigurationFacade manager = PhpProjectConfigurationFacade.getInstance(project);
      if (manager != null) {
        PhpLanguageLevel languageLevel = manager.getLanguageLevel();
        // The level is carried in the usage name with a value of 1, so totals give the number of
        // projects per level.
        return ContainerUtil.set(new UsageDescriptor(languageLevel.getPresentableName(), 1));
      }
    }

    return Collections.emptySet();
  }
}
