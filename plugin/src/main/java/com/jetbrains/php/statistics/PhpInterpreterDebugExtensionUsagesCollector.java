/*
 * Reports which debugger extension the project's PHP interpreter has, as one usage keyed by the
 * extension id or by "not-installed". getUsages finds the project interpreter, looks up its cached
 * PHP info by interpreter name and hands it to getDebuggerExtensionId. That method maps the first
 * reported debugger through getDebuggerExtension. No usage is reported for the default project, or
 * when the facade, interpreter, cache or cached info is absent.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCache;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.xdebug.XdebugExtension;
import com.jetbrains.php.debug.zend.ZendDebuggerExtension;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpreterDebugExtensionUsagesCollector extends ProjectUsagesCollector {
  private static final String GROUP_ID = "statistics.php.interpreter.debugger";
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
      PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
      if (facade != null) {
        PhpInterpreter interpreter = facade.getInterpreter();
        if (interpreter != null) {
          PhpInterpretersPhpInfoCache cache = PhpInterpretersPhpInfoCacheImpl.getInstance(project);
          // The info is read from a cache by interpreter name, so a miss gives null and no usage
          // at all rather than "not-installed".
          PhpInfo info = cache != null ? cache.getPhpInfo(interpreter.getName()) : null;
          if (info != null) {
            return ContainerUtil.set(new UsageDescriptor(getDebuggerExtensionId(info), 1));
          }
        }
      }
    }
    return Collections.emptySet();
  }

  @NotNull
  private static String getDebuggerExtensionId(@NotNull PhpInfo info) {
    List<PhpDebuggerInfo> debuggers = info.getDebuggers();
    // Only the first debugger is examined; with no debuggers, or with one matching neither known
    // extension, the id falls back to "not-installed".
    if (!debuggers.isEmpty()) {
      PhpDebugExtension extension = getDebuggerExtension(debuggers.get(0));
      if (extension != null) {
        return extension.getId();
      }
    }
    return NOT_INSTALLED;
  }

  @Nullable
  public static PhpDebugExtension getDebuggerExtension(@NotNull PhpDebuggerInfo info) {
    // Matching is by exact name equality against the two known extension singletons, checked in
    // order; StringUtil.equals accepts a null debugger name, which then matches neither and yields
    // null.
    if (StringUtil.equals(info.getDebugger(), XdebugExtension.INSTANCE.getName())) {
      return XdebugExtension.INSTANCE;
    }
    if (StringUtil.equals(info.getDebugger(), ZendDebuggerExtension.INSTANCE.getName())) {
      return ZendDebuggerExtension.INSTANCE;
    }
    return null;
  }
}
