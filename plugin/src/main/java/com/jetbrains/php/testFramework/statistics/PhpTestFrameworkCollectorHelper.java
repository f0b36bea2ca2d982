/*
 * Reports which PHP test framework types are configured, as usage descriptors for the platform's
 * statistics collectors. Both nested collectors share one helper instance. The project collector
 * passes its project and counts only project-level configurations. The application collector
 * passes null and counts only application-level ones. Each distinct lowercased framework display
 * name becomes one descriptor with a count of 1.
 */
package com.jetbrains.php.testFramework.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkCollectorHelper {
  /**
   * Holds no state, so both collectors can share this single instance.
   */
  private final static PhpTestFrameworkCollectorHelper ourVersionCollector = new PhpTestFrameworkCollectorHelper();

  @NotNull
  public Set<UsageDescriptor> collectUsages(@Nullable Project project) {
    final PhpTestFrameworkSettingsManager manager = PhpTestFrameworkSettingsManager.getInstance(project);
    // Without a manager the method skips to the empty set.
    if (manager != null) {
      // A null project selects only application-level configurations, so project and IDE reports
      // never list the same configuration.
      boolean isProjectLevel = project != null;
      // Gathering into a set merges configurations of the same type, so two configs of one
      // framework yield one name; null results are dropped.
      final Set<String> frameworks = manager.getAllConfigurations().stream()
        .filter(config -> config.isProjectLevel() == isProjectLevel)
        .map(config -> toReportedData(project, config))
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());

      if (!frameworks.isEmpty()) {
        final Set<UsageDescriptor> usages = ContainerUtil.newHashSet();
        for (String version : frameworks) {
          // The count is always 1, because only presence is reported.
          usages.add(new UsageDescriptor(version, 1));
        }
        return usages;
      }
    }
    return Collections.emptySet();
  }

  @Nullable
  protected String toReportedData(@Nullable Project project, @NotNull PhpTestFrameworkConfiguration config) {
    // Overrides may report other data, or return null to leave a configuration out.
    return StringUtil.toLowerCase(config.getFrameworkType().getDisplayName());
  }

  public static class ProjectUsageCollector extends ProjectUsagesCollector {
    /**
     * Keeps project-level reports in a separate group from the IDE-level group below.
     */
    private static final String GROUP_ID = "statistics.php.test.framework.project";

    @NotNull
    @Override
    public Set<UsageDescriptor> getUsages(@NotNull Project project) {
      return ourVersionCollector.collectUsages(project);
    }

    @NotNull
    @Override
    public String getGroupId() {
      return GROUP_ID;
    }
  }

  public static class ApplicationUsageCollector extends ApplicationUsagesCollector {
    private static final String GROUP_ID = "statistics.php.test.framework.ide";

    @NotNull
    @Override
    public Set<UsageDescriptor> getUsages() {
      return ourVersionCollector.collectUsages(null);
    }

    @NotNull
    @Override
    public String getGroupId() {
      return GROUP_ID;
    }
  }
}
