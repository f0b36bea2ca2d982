/*
 * Reports where the project's composer.json comes from, checking three sources in order: a path
 * configured in the Composer settings, a file directly in the project base directory, then any
 * file of that name in the filename index. Each later, costlier check runs only when the earlier
 * ones found nothing, and the result is a single-key set.
 */
package com.jetbrains.php.composer.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.php.composer.ComposerDataService;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ComposerJsonUsagesCollector extends ProjectUsagesCollector {
  @NotNull
  @Override
  public String getGroupId() {
    return "statistics.php.composer.json";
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
    if (!StringUtil.isEmptyOrSpaces(state.getConfigPath())) {
      groupKey = "configured";
    }
    else {
      // getBaseDir may return null, in which case the base-directory check is skipped and the
      // index search decides.
      VirtualFile baseDir = project.getBaseDir();
      if (baseDir != null && baseDir.findChild("composer.json") != null) {
        groupKey = "found.in.base.dir";
      }
      else {
        // The filename index is queried inside a read action, as IntelliJ requires for index
        // access; allScope also takes in library files.
        Collection<VirtualFile> files = ApplicationManager.getApplication().runReadAction(
          (Computable<Collection<VirtualFile>>)() -> FilenameIndex.getVirtualFilesByName(project, "composer.json", GlobalSearchScope.allScope(project)));
        // A base-directory hit would already have set the key, so any index hit here is reported
        // as out of the base dir, even when the base dir is null.
        groupKey = files == null || files.isEmpty() ? "none" : "found.out.of.base.dir";
      }
    }
    return Collections.singleton(new UsageDescriptor(groupKey));
  }
}
