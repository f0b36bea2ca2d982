/*
 * Reports, for a non-default project, how many include path entries it has: all of them, the
 * absolute ones, the relative ones and the absolute ones outside the Composer vendor directory.
 * Each count becomes a descriptor key of value 1, bucketed through getValueOf except for the first
 * descriptor, which carries the exact filtered count.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.lib.ComposerLibraryManager;
import com.jetbrains.php.config.library.PhpIncludePathManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpIncludePathLegacyUsagesCollector extends AbstractProjectsUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-custom-include-path");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    if (project.isDefault()) {
      return Collections.emptySet();
    }

    PhpIncludePathManager includePathManager = PhpIncludePathManager.getInstance(project);
    if (includePathManager == null) {
      return Collections.emptySet();
    }

    List<String> includePathDirs = includePathManager.getIncludePath();
    int allNumber = 0;
    int absoluteNumber = 0;
    int filteredNumber = 0;
    if (!includePathDirs.isEmpty()) {
      ComposerLibraryManager composerLibraryManager = ComposerLibraryManager.getInstance(project);
      // The vendor directory is looked up only when there are entries to check against it.
      VirtualFile vendorDir = composerLibraryManager.refreshVendorDir(false, null);
      String vendorDirPath = vendorDir == null ? null : vendorDir.getPath();
      for (String path : includePathDirs) {
        allNumber++;
        if (FileUtil.isAbsolute(path)) {
          absoluteNumber++;
          // Without a vendor directory every absolute path counts as filtered, and with the strict
          // flag the vendor directory itself is not inside itself, so it is counted too.
          if (vendorDirPath == null || !FileUtil.isAncestor(vendorDirPath, path, true)) {
            filteredNumber++;
          }
        }
      }
    }
    return ContainerUtil.set(
      new UsageDescriptor(String.valueOf(filteredNumber), 1),
      new UsageDescriptor("Filtered (old collector) " + getValueOf(filteredNumber), 1),
      new UsageDescriptor("Absolute " + getValueOf(absoluteNumber), 1),
      new UsageDescriptor("Relative " + getValueOf(allNumber - absoluteNumber), 1),
      new UsageDescriptor("All " + getValueOf(allNumber), 1)
    );
  }

  /**
   * Upper bounds are exclusive: 9 gives "9", 10 gives "10 - 20" and 20 gives "20 - 40".
   */
  private static String getValueOf(int number) {
    if (number < 10) {
      return String.valueOf(number);
    }
    else if (number < 20) {
      return "10 - 20";
    }
    else if (number < 40) {
      return "20 - 40";
    }
    else if (number < 100) {
      return "40 - 100";
    }
    else {
      return "100+";
    }
  }
}
