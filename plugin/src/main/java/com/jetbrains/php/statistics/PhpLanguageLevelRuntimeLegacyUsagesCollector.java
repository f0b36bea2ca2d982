/*
 * Compares a project's configured PHP language level with the level of the interpreter actually
 * selected for it, reporting one of three outcomes under the "php-language-level-vs-runtime"
 * group. getProjectUsages filters out default projects and projects without a configuration
 * facade, then asks getUsageName for the label. getUsageName relies on getRuntimeVersion, which
 * reads the interpreter's cached phpinfo and parses its short version into a language level.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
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

public class PhpLanguageLevelRuntimeLegacyUsagesCollector extends PhpInterpreterVersionLegacyUsagesCollector {
  private static final String GROUP_ID = "php-language-level-vs-runtime";
  /**
   * The trailing space separates the prefix from the presentable level name appended in
   * getUsageName.
   */
  private static final String BOTH = "Both ";
  private static final String DIFFERENT = "Different";
  private static final String NOT_INSTALLED = "Interpreter not installed";

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GroupDescriptor.create(GROUP_ID);
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    if (!project.isDefault()) {
      PhpProjectConfigurationFacade manager = PhpProjectConfigurationFacade.getInstance(project);
      if (manager != null) {
        // Exactly one usage per project, with value 1, so aggregation counts projects per outcome.
        String usageName = getUsageName(project, manager);
        return ContainerUtil.set(new UsageDescriptor(usageName, 1));
      }
    }

    return Collections.emptySet();
  }

  @NotNull
  public String getUsageName(@NotNull Project project, PhpProjectConfigurationFacade manager) {
    PhpLanguageLevel runtimeLevel = getRuntimeVersion(project, manager);
    // Null comes back when no interpreter is set, when no phpinfo is cached for it, or when
    // parsing yields null; all of these report the interpreter as not installed.
    if (runtimeLevel == null) {
      return NOT_INSTALLED;
    }
    PhpLanguageLevel languageLevel = manager.getLanguageLevel();
    // Only an exact match counts as "Both"; any other pair of levels collapses into the single
    // Different label, so the specific mismatch is not recorded.
    if (runtimeLevel.equals(languageLevel)) {
      return BOTH + languageLevel.getPresentableName();
    }
    return DIFFERENT;
  }

  @Nullable
  private static PhpLanguageLevel getRuntimeVersion(@Nullable Project project, @NotNull PhpProjectConfigurationFacade manager) {
    PhpInterpreter interpreter = manager.getInterpreter();
    if (interpreter != null) {
      // The phpinfo cache is keyed by interpreter name, so the lookup only succeeds if information
      // for that name has already been stored.
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
      if (phpInfo != null) {
        return PhpLanguageLevel.parse(phpInfo.getShortVersion());
      }
    }
    return null;
  }
}
