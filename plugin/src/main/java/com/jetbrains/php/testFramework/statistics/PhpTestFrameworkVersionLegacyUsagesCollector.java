/*
 * Reuses the legacy framework collector's gathering and merging and changes only the reported
 * string, so that each configuration is reported with its cached framework version under its own
 * group.
 */
package com.jetbrains.php.testFramework.statistics;

import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Version;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkVersionLegacyUsagesCollector extends PhpTestFrameworkLegacyUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-test-framework-versions");

  private static final String  NOT_DETECTED = "None";

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @Nullable
  @Override
  protected String toReportedData(@Nullable Project project, @NotNull PhpTestFrameworkConfiguration config) {
    Version version = PhpTestFrameworkVersionCache.getCachedVersion(project, config);
    String frameworkName = config.getFrameworkType().getDisplayName();
    String versionString = NOT_DETECTED;
    if (version != null) {
      versionString = version.major + "." + version.minor;
    }
    // This format keeps the display name's case and uses a space and "None", so a cached 9.5.2
    // gives the name, a space, then "9.5", unlike the newer helper's lowercase, hyphen and "none".
    return frameworkName + " " + versionString;
  }
}
