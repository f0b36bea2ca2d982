/*
 * Builds usage-statistics strings under the php-test-framework-versions group, pairing a test
 * framework configuration's type display name with its cached version.
 */
package com.jetbrains.php.testFramework;

import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkVersionUsagesCollector extends PhpTestFrameworkUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-test-framework-versions");
  private static final String NOT_DETECTED = "None";

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @Nullable
  @Override
  protected String toReportedData(@Nullable Project project, @NotNull PhpTestFrameworkConfiguration config) {
    final Version version = PhpTestFrameworkVersionCache.getCachedVersion(project, config);
    // Only major and minor are kept, so a cached 9.5.10 is reported as the display name plus
    // "9.5". With no cached version, "None" is reported instead.
    return config.getFrameworkType().getDisplayName() + " " +
           (version != null ? version.major + "." + version.minor : NOT_DETECTED);
  }
}
