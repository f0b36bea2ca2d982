/*
 * Reports a single key for Composer synchronization: Nothing when no composer.json path is
 * configured, otherwise a key built from whether libraries are updated and the enum name of the
 * synchronization state.
 */
package com.jetbrains.php.composer.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.composer.ComposerDataService;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ComposerSyncUsagesCollector extends ProjectUsagesCollector {
  @NotNull
  @Override
  public String getGroupId() {
    return "statistics.php.composer.sync";
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getUsages(@NotNull Project project) {
    return collectUsages(project);
  }

  @NotNull
  static Set<UsageDescriptor> collectUsages(@NotNull Project project) {
    String groupKey;
    ComposerDataService state = ComposerDataService.getInstance(project);
    if (StringUtil.isEmptyOrSpaces(state.getConfigPath())) {
      groupKey = "Nothing";
    }
    else {
      // The key is assembled in order: with library updating on and a state named S it reads
      // composer.json_Libraries_Sync_S, and without updating it reads composer.json_Sync_S.
      groupKey = "composer.json";
      if (state.isUpdateLibrary()) {
        groupKey += "_Libraries";
      }
      groupKey += "_Sync_" + state.getSynchronizationState().name();
    }
    return Collections.singleton(new UsageDescriptor(groupKey));
  }
}
