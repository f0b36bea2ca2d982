package com.jetbrains.php.frameworks;

import com.intellij.internal.statistic.eventLog.FeatureUsageData;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * A PHP framework integration that reports whether it is in use in a project, and with which data.
 */
public interface PhpFrameworkUsageProvider {
  @NotNull String getName();

  boolean isEnabled(@NotNull Project project);

  /** Adds what the usage event says beyond the name; nothing by default. */
  default void registerData(@NotNull Project project, @NotNull FeatureUsageData data) {
  }
}
