/*
 * Reports, for each non-default project, whether the configured PHP language level matches the
 * level of the selected interpreter, under the "statistics.php.language.level.vs.interpreter"
 * group. It uses the same decision logic as the legacy runtime collector but with lowercase
 * hyphenated labels. getUsages delegates to getUsageName, which calls getRuntimeVersion to parse
 * the short version from the interpreter's cached phpinfo.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLanguageLevelRuntimeUsagesCollector extends ProjectUsagesCollector {
  private static final String GROUP_ID = "statistics.php.language.level.vs.interpreter";
  /**
   * The hyphen joins the prefix directly to the presentable level name, giving labels of the form
   * both-<level>.
   */
  private static final String BOTH = "both-";
  private static final String DIFFERENT = "different";
  private static final String NOT_INSTALLED = "interpreter-not-installed";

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
        // A single usage with value 1 per project, so totals count projects per outcome.
        String usageName = getUsageName(project, manager);
        return ContainerUtil.set(new UsageDescriptor(usageName, 1));
      }
    }

    return Collections.emptySet();
  }

  @NotNull
  public String getUsageName(@NotNull Project project, PhpProjectConfigurationFacade manager) {
    PhpLanguageLevel runtimeLevel = getRuntimeVersion(project, manager);
    // Reached when no interpreter is configured, its phpinfo is not cached, or the short version
    // does not parse to a level.
    if (runtimeLevel == null) {
      return NOT_INSTALLED;
    }
    PhpLanguageLevel languageLevel = manager.getLanguageLevel();
    // Equal levels produce a label that includes the level; any mismatch gives just "different",
    // dropping which levels were involved.
    if (runtimeLevel.equals(languageLevel)) {
      return BOTH + languageLevel.getPresentableName();
    }
    return DIFFERENT;
  }

  @Nullable
  private static PhpLanguageLevel getRuntimeVersion(@Nullable Project project, @NotNull PhpProjectConfigurationFacade manager) {
    PhpInterpreter interpreter = manager.getInterpreter();
    if (interpreter != null) {
      // The cached phpinfo is looked up by interpreter name; a cache miss leads to the
      // interpreter-not-installed label.
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
      if (phpInfo != null) {
        return PhpLanguageLevel.parse(phpInfo.getShortVersion());
      }
    }
    return null;
  }
}
