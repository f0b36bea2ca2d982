/*
 * Reports one usage key that says how Composer is run: through an executable (the plain name
 * composer, blank, or custom) or through a phar file. The phar case is split further by whether a
 * path and a PHP interpreter are set. getUsages delegates to the package-visible collectUsages,
 * which reads the project's Composer execution data and returns a one-element set.
 */
package com.jetbrains.php.composer.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ComposerExecutableCollector extends ProjectUsagesCollector {
  @NotNull
  @Override
  public String getGroupId() {
    return "statistics.php.composer.executable";
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getUsages(@NotNull Project project) {
    return collectUsages(project);
  }

  @NotNull
  static Set<UsageDescriptor> collectUsages(@NotNull Project project) {
    // Declared final so the compiler checks that every branch below assigns exactly one key.
    final String groupKey;
    ComposerDataService state = ComposerDataService.getInstance(project);
    ComposerDataService.ExecutionData executionData = state.getComposerExecutionData();
    if (executionData.useExecutable()) {
      // Only the exact string composer counts; a full path to a composer binary lands in
      // executable_custom.
      if ("composer".equals(executionData.executablePath)) {
        groupKey = "executable_composer";
      }
      else if (StringUtil.isEmptyOrSpaces(executionData.executablePath)) {
        groupKey = "executable_unconfigured_default_settings";
      }
      else {
        groupKey = "executable_custom";
      }
    }
    else {
      if (StringUtil.isEmptyOrSpaces(executionData.pharPath)) {
        groupKey = "phar_unconfigured_no_path";
      }
      else if (executionData.interpreterId != null) {
        groupKey = "phar_configured_with_non-default_interpreter";
      }
      else {
        PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
        groupKey = facade.getInterpreter() == null ? "phar_with_default_unconfigured_interpreter" : "phar_with_default_interpreter";
      }
    }
    return Collections.singleton(new UsageDescriptor(groupKey));
  }
}
