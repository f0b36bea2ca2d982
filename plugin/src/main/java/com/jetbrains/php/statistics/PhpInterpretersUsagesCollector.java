/*
 * Reports how many PHP interpreters the project's interpreters manager holds, as one usage keyed
 * by that count as text with value 1. The default project and a missing manager report nothing.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpInterpretersUsagesCollector extends ProjectUsagesCollector {
  private static final String GROUP_ID = "statistics.php.interpreter.count";

  @NotNull
  @Override
  public String getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getUsages(@NotNull Project project) {
    if (!project.isDefault()) {
      PhpInterpretersManager interpretersManager = PhpInterpretersManagerImpl.getInstance(project);
      if (interpretersManager != null) {
        // An empty interpreter list still produces a usage, under key "0", so projects without
        // interpreters are counted as well; for example, two interpreters give key "2" with value
        // 1.
        int count = interpretersManager.getInterpreters().size();
        return ContainerUtil.set(new UsageDescriptor(String.valueOf(count), 1));
      }
    }
    return Collections.emptySet();
  }
}
