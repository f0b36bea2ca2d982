/*
 * Plugs Xdebug into the PHP debug framework. It supplies the php.ini options, environment
 * variables and query parameters that make a PHP process connect back to the IDE, and it starts
 * the listening server. The port comes from the project's debug configuration State, so
 * getDebugConfigurationsOptions and the one-argument startDebugServer read the same setting. A
 * shared INSTANCE is exposed, and the class holds only constants. Coverage options come
 * separately, from a static method.
 */
package com.jetbrains.php.debug.xdebug;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.debug.xdebug.connection.XdebugServerConnectionManager;
import com.jetbrains.php.debug.xdebug.debugger.XdebugDriver;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.util.QueryString;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class XdebugExtension implements PhpDebugExtension {
  public static final XdebugExtension INSTANCE = new XdebugExtension();

  public static final String NAME = "xdebug";
  private static final String XDEBUG_REMOTE_ENABLE = "xdebug.remote_enable";
  private static final String XDEBUG_REMOTE_HOST = "xdebug.remote_host";
  private static final String XDEBUG_REMOTE_PORT = "xdebug.remote_port";
  private static final String XDEBUG_REMOTE_MODE = "xdebug.remote_mode";
  private static final String XDEBUG_COVERAGE_ENABLE = "xdebug.coverage_enable";
  private static final String PARAMETER_XDEBUG_SESSION_START = "XDEBUG_SESSION_START";
  private static final String ENV_XDEBUG_CONFIG = "XDEBUG_CONFIG";


  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public List<PhpConfigurationOption> getDebugConfigurationsOptions(@NotNull Project project, @NotNull String remoteHost) {
    // Enables remote debugging in req mode, where Xdebug connects to the client as soon as the
    // script starts.
    List<PhpConfigurationOption> res = ContainerUtil.newArrayList(
      new PhpConfigurationOption(XDEBUG_REMOTE_ENABLE, 1),
      new PhpConfigurationOption(XDEBUG_REMOTE_MODE, "req")
    );
    PhpProjectDebugConfiguration.State debugConfiguration = PhpProjectDebugConfiguration.getInstance(project).getState();
    res.add(new PhpConfigurationOption(XDEBUG_REMOTE_PORT, debugConfiguration.getXDebugDebugPort()));
    res.add(new PhpConfigurationOption(XDEBUG_REMOTE_HOST, remoteHost));
    return res;
  }

  @Override
  @NotNull
  public PhpDebugServer startDebugServer(@NotNull Project project) throws ExecutionException {
    int port = PhpProjectDebugConfiguration.getInstance(project).getState().getXDebugDebugPort();
    // Delegates to the port overload, so both entry points start the server the same way.
    return startDebugServer(project, port);
  }

  @Override
  @NotNull
  public PhpDebugServer startDebugServer(@NotNull Project project, int port) throws ExecutionException {
    // The server comes from the shared XdebugServerConnectionManager obtained via getInstance.
    return XdebugServerConnectionManager.getInstance().start(port);
  }

  @Override
  @NotNull
  public PhpDebugConnectionManager createDebugConnectionManager() {
    // Each call returns a new manager instance.
    return new PhpDebugConnectionManager<>();
  }

  @Override
  @NotNull
  public PhpDebugDriver getDebugDriver() {
    return XdebugDriver.INSTANCE;
  }

  @Override
  @NotNull
  public Map<String, String> getDebugEnv(@NotNull Project project, boolean breakAtTheFirstLine, @NotNull String sessionId) {
    Map<String, String> envs = new HashMap<String, String>();
    // The session id becomes the Xdebug idekey; e.g. sessionId 12345 gives
    // XDEBUG_CONFIG=idekey=12345.
    envs.put(ENV_XDEBUG_CONFIG, "idekey=" + sessionId);
    return envs;
  }

  @NotNull
  @Override
  public QueryString getDebugQuery(@NotNull Project project, boolean breakAtFistLine, @NotNull String sessionId) {
    QueryString res = new QueryString();
    // Adds XDEBUG_SESSION_START=<sessionId> to the request query, which tells Xdebug to start a
    // session with that id.
    res.addParameter(PARAMETER_XDEBUG_SESSION_START, sessionId);
    return res;
  }

  @NotNull
  public static List<PhpConfigurationOption> getCoverageConfigurationsOptions() {
    // Only xdebug.coverage_enable=1 is set, and the returned list is immutable.
    return Collections.singletonList(new PhpConfigurationOption(XDEBUG_COVERAGE_ENABLE, 1));
  }
}
