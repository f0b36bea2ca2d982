/*
 * Counts the include path entries of a non-default project and reports them as usage buckets under
 * the "php-custom-include-path" group. Entries are split into absolute and relative, and absolute
 * ones outside the Composer vendor directory are counted separately as filtered.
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

public class PhpIncludePathUsagesCollector extends AbstractProjectsUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-custom-include-path");

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    // The default project, or one with no include path manager, reports nothing.
    if (!project.isDefault()) {
      PhpIncludePathManager manager = PhpIncludePathManager.getInstance(project);
      if (manager != null) {
        List<String> includePath = manager.getIncludePath();
        int allPaths = 0;
        int allAbsolutePaths = 0;
        int allFilteredAbsolutePaths = 0;

        if (!includePath.isEmpty()) {
          // If no vendor directory is found, vendorPath stays null and every absolute path counts
          // as filtered.
          VirtualFile vendor = ComposerLibraryManager.getInstance(project).refreshVendorDir(false, null);
          String vendorPath = (vendor == null ? null : vendor.getPath());

          // absolute paths inside the vendor directory are not counted as filtered
          for (String path: includePath) {
            ++allPaths;
            if (FileUtil.isAbsolute(path)) {
              ++allAbsolutePaths;
              // With strict set to true, a path equal to the vendor directory itself is not its
              // ancestor match, so it still counts as filtered.
              if (vendorPath == null || !FileUtil.isAncestor(vendorPath, path, true)) {
                ++allFilteredAbsolutePaths;
              }
            }
          }
        }

        // The first usage carries the exact filtered count, while the others use buckets; for 12
        // absolute and 3 relative paths this gives "Absolute 10 - 20", "Relative 3" and "All 10 -
        // 20".
        return ContainerUtil.set(
          new UsageDescriptor(String.valueOf(allFilteredAbsolutePaths), 1),
          new UsageDescriptor("Filtered (old collector) " + getValueOf(allFilteredAbsolutePaths), 1),
          new UsageDescriptor("Absolute " + getValueOf(allAbsolutePaths), 1),
          new UsageDescriptor("Relative " + getValueOf(allPaths - allAbsolutePaths), 1),
          new UsageDescriptor(("All " + getValueOf(allPaths)), 1)
        );
      }
    }
    return Collections.emptySet();
  }

  /**
   * Counts below 10 are reported exactly; larger ones fall into half-open buckets, so 20 gives "20
   * - 40" and 100 gives "100+".
   */
  private static String getValueOf(int paths) {
    if (paths < 10) {
      return String.valueOf(paths);
    }
    if (paths < 20) {
      return "10 - 20";
    }
    if (paths < 40) {
      return "20 - 40";
    }
    if (paths < 100) {
      return "40 - 100";
    }
    return "100+";
  }
}
