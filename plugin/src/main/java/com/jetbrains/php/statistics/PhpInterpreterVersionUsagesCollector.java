/*
 * Reports the language level of the project's PHP interpreter as one usage keyed by its
 * presentable name, by "not-installed" when no interpreter is set, or by "not-valid" when its
 * cached info is missing or its version does not parse. getInterpreterVersion does the lookup, and
 * getUsages drops a null or empty result, which is what a missing facade or cache produces. The
 * default project reports nothing.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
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
import org.jetbrains.annotations.Nullable;

public class PhpInterpreterVersionUsagesCollector extends ProjectUsagesCollector {
  private static final String GROUP_ID = "statistics.php.interpreter.version";
  private static final String NOT_VALID = "not-valid";
  private static final String NOT_INSTALLED = "not-installed";

  @NotNull
  @Override
  public String getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getUsages(@NotNull Project project) {
    if (!project.isDefault()) {
      String version = getInterpreterVersion(project);
      if (StringUtil.isNotEmpty(version)) {
        return ContainerUtil.set(new UsageDescriptor(version, 1));
      }
    }
    return Collections.emptySet();
  }

  @Nullable
  public String getInterpreterVersion(@NotNull Project project) {
    PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
    if (facade != null) {
      PhpInterpreter interpreter = facade.getInterpreter();
      // A missing interpreter is still reported, under "not-installed", unlike a missing facade or
      // cache, which return null and so produce no usage.
      if (interpreter == null) {
        return NOT_INSTALLED;
      }

      PhpInterpretersPhpInfoCache cache = PhpInterpretersPhpInfoCacheImpl.getInstance(project);
      if (cache != null) {
        PhpInfo phpInfo = cache.getPhpInfo(interpreter.getName());
        // The short version string is turned into a language level; a null info and an unparsable
        // version both end in "not-valid" on the next line.
        PhpLanguageLevel version = phpInfo != null ? PhpLanguageLevel.parse(phpInfo.getShortVersion()) : null;
        return version != null ? version.getPresentableName() : NOT_VALID;
      }
    }
    return null;
  }
}
