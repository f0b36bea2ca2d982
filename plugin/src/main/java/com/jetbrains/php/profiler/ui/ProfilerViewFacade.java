/*
 * Gives profiler views the project, the model wrapper and the chosen time unit, and a PHP server
 * that may be absent.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.profiler.ProfilerModelWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProfilerViewFacade {
  @NotNull
  Project getProject();

  @NotNull
  ProfilerModelWrapper getModelWrapper();

  @Nullable
  PhpServer getServer();

  @NotNull
  ProfilerTimeMeasurementUnit getTimeMeasurementUnit();
}
