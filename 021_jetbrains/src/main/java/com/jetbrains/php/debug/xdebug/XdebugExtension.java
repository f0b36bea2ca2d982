/*
 * Supplies the Xdebug side of the PHP debugger. It provides the ini settings that make an
 * interpreter connect back to the IDE, and the server and driver that accept that connection. It
 * also passes the session id to a command-line run through the environment, or to a web request
 * through the query string. The remote port in the settings and the port the server listens on are
 * both read from the project's debug configuration state, so they match. INSTANCE keeps no state
 * of its own.
 */
package com.jetbrains.php.debug.xdebug;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugConnectionsManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.debug.xdebug.connection.XdebugServerConnectionManager;
import com.jetbrains.php.debug.xdebug.debugger.XdebugDriver;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.util.QueryString;

import java.util.Arrays;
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

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public List<PhpConfigurationOption> getDebugConfigurationsOptions(@NotNull Project project) {
    // Read from the same project setting that startDebugServer listens on; a setting of 9000 gives
    // xdebug.remote_port=9000.
    final int debugPort = PhpProjectDebugConfiguration.getInstance(project).getState().getXDebugDebugPort();

    // Arrays.asList returns a fixed-size list, so callers can't add or remove options.
    return Arrays.asList(new PhpConfigurationOption(XDEBUG_REMOTE_ENABLE, 1),
                         new PhpConfigurationOption(XDEBUG_REMOTE_HOST, "127.0.0.1"),
                         new PhpConfigurationOption(XDEBUG_REMOTE_PORT, debugPort),
                         new PhpConfigurationOption(XDEBUG_REMOTE_MODE, "req"));
  }

  @NotNull
  @Override
  public PhpDebugServer startDebugServer(@NotNull Project project) throws ExecutionException {
    final int debugPort = PhpProjectDebugConfiguration.getInstance(project).getState().getXDebugDebugPort();
    return XdebugServerConnectionManager.getInstance().start(debugPort);
  }

  @NotNull
  @Override
  public PhpDebugConnectionsManager getDebugConnectionManager() {
    // Returns a new manager on every call rather than a shared one.
    return new PhpDebugConnectionsManager<XdebugServerConnectionManager>();
  }

  @NotNull
  @Override
  public PhpDebugDriver getDebugDriver() {
    return XdebugDriver.INSTANCE;
  }

  @NotNull
  @Override
  public Map<String, String> getDebugEnv(@NotNull Project project, boolean breakAtTheFirstLine, @NotNull String sessionId) {
    final Map<String, String> envs = new HashMap<String, String>();
    // Only the session id is used; project and breakAtTheFirstLine have no effect. A session id of
    // abc gives XDEBUG_CONFIG=idekey=abc.
    envs.put(ENV_XDEBUG_CONFIG, "idekey=" + sessionId);

    return envs;
  }

  @NotNull
  @Override
  public QueryString getDebugQuery(@NotNull Project project, boolean breakAtFirstLine, @NotNull String sessionId) {
    final QueryString queryString = new QueryString();
    // Web counterpart of getDebugEnv: session id abc adds XDEBUG_SESSION_START=abc, and
    // breakAtFirstLine is likewise ignored.
    queryString.addParameter(PARAMETER_XDEBUG_SESSION_START, sessionId);

    return queryString;
  }

  @NotNull
  public static List<PhpConfigurationOption> getCoverageConfigurationsOptions() {
    // Static, so coverage runs need no instance; it turns on coverage only and sets none of the
    // remote debugging options.
    return Arrays.asList(new PhpConfigurationOption(XDEBUG_COVERAGE_ENABLE, 1));
  }
}
