package com.jetbrains.php.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.util.QueryString;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extension point for a PHP debugger: supplies its configuration options, debug server, connection
 * manager, driver, and the environment or query parameters that switch debugging on.
 */
public interface PhpDebugExtension {
  @NotNull
  String getName();

  /** The debugger's id in usage statistics: its name. */
  @NotNull
  default String getId() {
    return getName();
  }

  /**
   * @return list of available debug configurations
   */
  @NotNull
  List<PhpConfigurationOption> getDebugConfigurationsOptions(@NotNull Project project, @NotNull String remoteHost);

  /**
   * Starts listening on the given port; failures surface as ExecutionException.
   */
  @NotNull
  PhpDebugServer startDebugServer(@NotNull Project project, int port) throws com.intellij.execution.ExecutionException;

  /**
   * Variant without an explicit port; the implementation picks which port to listen on.
   */
  @NotNull
  PhpDebugServer startDebugServer(@NotNull Project project) throws com.intellij.execution.ExecutionException;

  /** Starts the debug server as one that waits for incoming connections; the callback is told once it listens. */
  @NotNull
  default PhpIncomingDebugConnectionServer startDebugServer(@NotNull Project project,
                                                            @NotNull PhpIncomingDebugConnectionServer.InitCallback callback)
    throws com.intellij.execution.ExecutionException {
    PhpIncomingDebugConnectionServer server = new PhpIncomingDebugConnectionServer(startDebugServer(project));
    callback.initialized();
    return server;
  }

  @NotNull
  PhpDebugConnectionManager createDebugConnectionManager();

  @NotNull
  PhpDebugDriver getDebugDriver();

  /**
   * @param local if debugging on local machine
   *
   * @return environment to be set in php configuration
   */
  @NotNull
  Map<String, String> getDebugEnv(@NotNull Project project, boolean local, @NotNull String phpInfoPath);

  /**
   * @param local if debugging on local machine
   *
   * @return additional query string parameters to be used for debugging
   */
  @NotNull
  QueryString getDebugQuery(@NotNull Project project, boolean local, @NotNull String phpInfoPath);
}
