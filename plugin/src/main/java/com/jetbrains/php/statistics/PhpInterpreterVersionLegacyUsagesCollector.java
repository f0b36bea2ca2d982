/*
 * Reports, for a non-default project, the PHP language level of its configured interpreter as one
 * descriptor with count 1. The version comes from the PhpInfo cached under the interpreter's name,
 * parsed into a PhpLanguageLevel whose presentable name becomes the key. A missing interpreter is
 * reported as "not installed", while a missing facade, cache, PhpInfo or unparsable version gives
 * an empty set.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCache;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpInterpreterVersionLegacyUsagesCollector extends AbstractProjectsUsagesCollector {
  private static final String GROUP_ID = "php-interpreter-version-short";
  private static final String NOT_INSTALLED = "not installed";

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    // A new descriptor is created on each call from the constant id, unlike the other collectors,
    // which keep one static descriptor.
    return GroupDescriptor.create(GROUP_ID);
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    if (project.isDefault()) {
      return Collections.emptySet();
    }

    PhpProjectConfigurationFacade projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(project);
    if (projectConfigurationFacade == null) return Collections.emptySet();

    PhpInterpreter interpreter = projectConfigurationFacade.getInterpreter();
    // Only a missing interpreter is reported explicitly; later failures return an empty set, so
    // those projects are not counted.
    if (interpreter == null) {
      return ContainerUtil.set(new UsageDescriptor(NOT_INSTALLED, 1));
    }

    PhpInterpretersPhpInfoCache phpInfoCache = PhpInterpretersPhpInfoCacheImpl.getInstance(project);
    if (phpInfoCache == null) return Collections.emptySet();

    // The cache is keyed by interpreter name, so it returns information only for an interpreter
    // whose PhpInfo has already been stored under that name.
    PhpInfo phpInfo = phpInfoCache.getPhpInfo(interpreter.getName());
    if (phpInfo == null) return Collections.emptySet();

    // The short version is mapped to a language level, and a version that parse does not recognise
    // gives null and no usage.
    PhpLanguageLevel languageLevel = PhpLanguageLevel.parse(phpInfo.getShortVersion());
    if (languageLevel == null) return Collections.emptySet();

    return ContainerUtil.set(new UsageDescriptor(languageLevel.getPresentableName(), 1));
  }
}
