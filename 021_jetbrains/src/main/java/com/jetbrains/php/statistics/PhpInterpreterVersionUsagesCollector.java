/*
 * Reports the PHP version of a project's interpreter, read from cached phpinfo data looked up by
 * interpreter name. A project with no interpreter reports the fixed key "not installed", while a
 * version that cannot be found reports nothing.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractApplicationUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCache;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpInterpreterVersionUsagesCollector extends AbstractApplicationUsagesCollector {
  private static final String GROUP_ID = "php-interpreter-version";
  private static final String NOT_INSTALLED = "not installed";

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    // A new descriptor is created from the constant on each call rather than kept in a field.
    return GroupDescriptor.create(GROUP_ID);
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    if (!project.isDefault()) {
      PhpProjectConfigurationFacade projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(project);
      if (projectConfigurationFacade != null) {
        PhpInterpreter interpreter = projectConfigurationFacade.getInterpreter();
        // A missing interpreter is reported explicitly, unlike the later failures, so having no
        // interpreter can be told apart from an unknown version.
        if (interpreter == null) {
          return ContainerUtil.set(new UsageDescriptor(NOT_INSTALLED, 1));
        }

        PhpInterpretersPhpInfoCache phpInfoCache = PhpInterpretersPhpInfoCache.getInstance();
        if (phpInfoCache != null) {
          // The cache is keyed by interpreter name; if it has no entry for that name, the method
          // falls through to the empty set.
          PhpInfo phpInfo = phpInfoCache.getPhpInfo(interpreter.getName());
          if (phpInfo != null) {
            String version = phpInfo.getVersion();
            // A blank or whitespace-only version counts as unknown and is not reported.
            if (!StringUtil.isEmptyOrSpaces(version)) {
              return ContainerUtil.set(new UsageDescriptor(version, 1));
            }
          }
        }
      }
    }
    return Collections.emptySet();
  }
}
