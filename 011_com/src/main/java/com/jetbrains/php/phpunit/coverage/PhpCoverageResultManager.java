/*
 * Declares what a PHP coverage result handler must provide: turning a coverage file path into a
 * non-null processed string, and attaching coverage handling to a started run process for a
 * project, run configuration and optional runner settings.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.run.PhpRunConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpCoverageResultManager {
  public abstract @NotNull String processCoverageFile(@NotNull String coverageFile);

  public abstract void attachToProcess(@NotNull Project project, @NotNull PhpRunConfiguration runConfiguration, @NotNull ProcessHandler handler,
                                       @Nullable RunnerSettings runnerSettings);
}
