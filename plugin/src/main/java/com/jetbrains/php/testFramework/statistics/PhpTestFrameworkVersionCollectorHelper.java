/*
 * Reports test framework versions through two collectors, one per project and one
 * application-wide, that share a single helper instance. Each collector hands its scope to the
 * helper's collectUsages, and this class's toReportedData formats each configuration as a
 * lowercase framework name, a hyphen and its major.minor version.
 */
package com.jetbrains.php.testFramework.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkVersionCollectorHelper extends PhpTestFrameworkCollectorHelper {
  /**
   * One shared instance serves both nested collectors, so they format data the same way.
   */
  private static final PhpTestFrameworkVersionCollectorHelper ourVersionCollector = new PhpTestFrameworkVersionCollectorHelper();

  private static final String NOT_DETECTED = "none";

  @Nullable
  @Override
  protected String toReportedData(@Nullable Project project, @NotNull PhpTestFrameworkConfiguration config) {
    // Only the cached version is read here, so a version that has not been cached is reported as
    // not detected.
    Version version = PhpTestFrameworkVersionCache.getCachedVersion(project, config);
    String frameworkName = StringUtil.toLowerCase(config.getFrameworkType().getDisplayName());
    String versionString = NOT_DETECTED;
    if (version != null) {
      // Only major and minor are kept, so version 9.5.2 is reported as "9.5", and the result reads
      // as the lowercased name, "-", then "9.5".
      versionString = version.major + "." + version.minor;
    }
    return frameworkName + "-" + versionString;
  }

  public static class ProjectUsageCollector extends ProjectUsagesCollector {
    private static final String GROUP_ID = "statistics.php.test.framework.version.project";

    @NotNull
    @Override
    public Set<UsageDescriptor> getUsages(@NotNull Project project) {
      // The project is passed through so that project-level configurations are read.
      return ourVersionCollector.collectUsages(project);
    }

    @NotNull
    @Override
    public String getGroupId() {
      return GROUP_ID;
    }
  }

  public static class ApplicationUsageCollector extends ApplicationUsagesCollector {
    private static final String GROUP_ID = "statistics.php.test.framework.version.ide";

    @NotNull
    @Override
    public Set<UsageDescriptor> getUsages() {
      // Null stands in for the project, so the helper reads application-wide configurations.
      return ourVersionCollector.collectUsages(null);
    }

    @NotNull
    @Override
    public String getGroupId() {
      return GROUP_ID;
    }
  }
}
