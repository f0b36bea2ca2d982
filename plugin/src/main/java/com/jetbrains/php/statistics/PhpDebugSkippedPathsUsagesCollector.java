/*
 * Reports how many debugger skipped-file entries a project holds, as a single usage whose key is
 * that count as text and whose value is 1. The default project and a missing settings service
 * report nothing.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.debug.PhpDebugSkippedPathsConfiguration;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpDebugSkippedPathsUsagesCollector extends ProjectUsagesCollector {
  private static final String GROUP_ID = "statistics.php.server.skipped.paths";

  @NotNull
  @Override
  public String getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getUsages(@NotNull Project project) {
    if (!project.isDefault()) {
      PhpDebugSkippedPathsConfiguration skippedPathsSettings = PhpDebugSkippedPathsConfiguration.getInstance(project);
      if (skippedPathsSettings != null) {
        // Only the skipped files list is counted; for example, three entries give the key "3" with
        // value 1, so the count itself names the bucket and zero entries still report "0".
        int count = skippedPathsSettings.getState().getSkippedFiles().size();
        return ContainerUtil.set(new UsageDescriptor(String.valueOf(count), 1));
      }
    }
    return Collections.emptySet();
  }
}
