package com.jetbrains.php.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugConnectionsManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.util.QueryString;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * PHP debugging engine extension.
 */
public interface PhpDebugExtension {

  /**
   * Name of this debugging engine; never null.
   */
  @NotNull
  String getName();

  /**
   * Run configuration options this engine contributes for the given project.
   */
  @NotNull
  List<PhpConfigurationOption> getDebugConfigurationsOptions(@NotNull Project project);

  /**
   * Starts debug server.
   */
  @NotNull
  PhpDebugServer startDebugServer(@NotNull Project project) throws ExecutionException;

  /**
   * Returns debug connection manager.
   */
  @NotNull
  PhpDebugConnectionsManager getDebugConnectionManager();

  /**
   * Returns debug driver.
   */
  @NotNull
  PhpDebugDriver getDebugDriver();

  /**
   * Returns environment variables to pass to PHP script.
   */
  @NotNull
  Map<String, String> getDebugEnv(@NotNull Project project, boolean multiClientDebuggingEnabled, @NotNull String proxySessionId);

  /**
   * Returns debug query parameters.
   */
  @NotNull
  QueryString getDebugQuery(@NotNull Project project, boolean multiClientDebuggingEnabled, @NotNull String proxySessionId);
}
