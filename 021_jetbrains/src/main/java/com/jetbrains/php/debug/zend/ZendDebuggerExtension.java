/*
 * Connects the Zend Debugger to the PHP debug framework. It supplies the debugger's name, its
 * default configuration option, a server listening on the project's configured port, and the
 * shared driver. It also builds the query parameters that tell a PHP run to connect back for
 * debugging, or for coverage. The port is read from project configuration on every call, and
 * debug_host comes from ZendDebugUtil.getDebugHost. The env variants wrap the query string in a
 * QUERY_STRING entry.
 */
package com.jetbrains.php.debug.zend;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugConnectionsManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerServerConnectionManager;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerDriver;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.util.QueryString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerExtension implements PhpDebugExtension {

  public static final ZendDebuggerExtension INSTANCE = new ZendDebuggerExtension();
  public static final String NAME = "Zend Debugger";
  private static final String ZEND_DEBUGGER_ALLOW_HOSTS = "zend_debugger.allow_hosts";
  private static final String ZEND_DEBUGGER_ENABLE_COVERAGE = "zend_debugger.enable_coverage";
  private static final String ENV_QUERY_STRING = "QUERY_STRING";

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public List<PhpConfigurationOption> getDebugConfigurationsOptions(@NotNull Project project) {
    // The default allow_hosts value admits only the loopback address.
    return Arrays.asList(new PhpConfigurationOption(ZEND_DEBUGGER_ALLOW_HOSTS, "127.0.0.1"));
  }

  @NotNull
  @Override
  public PhpDebugServer startDebugServer(@NotNull Project project) throws ExecutionException {
    PhpDebugServer debugServer;
    int debugPort;
    // The port is looked up on each start, so a changed setting takes effect the next time the
    // server starts.
    debugPort = PhpProjectDebugConfiguration.getInstance(project).getState().getZendDebuggerDebugPort();
    debugServer = (PhpDebugServer)ZendDebuggerServerConnectionManager.getInstance().start(debugPort);
    return debugServer;
  }

  @NotNull
  @Override
  public PhpDebugConnectionsManager getDebugConnectionManager() {
    // Each call returns a new manager, so no connection state is shared between callers.
    return new PhpDebugConnectionsManager();
  }

  @NotNull
  @Override
  public PhpDebugDriver getDebugDriver() {
    return ZendDebuggerDriver.INSTANCE;
  }

  @NotNull
  @Override
  public Map<String, String> getDebugEnv(@NotNull Project project, boolean breakAtTheFirstLine, @NotNull String sessionId) {
    final Map<String, String> envParams = new HashMap<String, String>();
    // Places the encoded query under QUERY_STRING, so it reaches PHP through the environment
    // rather than a URL.
    envParams.put(ENV_QUERY_STRING, getDebugQuery(project, breakAtTheFirstLine, sessionId).toString());
    return envParams;
  }

  @NotNull
  @Override
  public QueryString getDebugQuery(@NotNull Project project, boolean breakAtFistLine, @NotNull String sessionId) {
    // Always adds session start, session-end reporting, session id, port and host. debug_stop=1 is
    // added only when breaking at the first line is requested.
    QueryString queryString = new QueryString();
    int debugPort = PhpProjectDebugConfiguration.getInstance(project).getState().getZendDebuggerDebugPort();
    queryString.addParameter("start_debug", "1");
    queryString.addParameter("send_sess_end", "1");
    queryString.addParameter("debug_start_session", "1");
    queryString.addParameter("debug_session_id", sessionId);
    queryString.addParameter("debug_port", String.valueOf(debugPort));
    queryString.addParameter("debug_host", ZendDebugUtil.getDebugHost());
    if (breakAtFistLine) {
      queryString.addParameter("debug_stop", "1");
    }

    return queryString;
  }

  @NotNull
  public static Map<String, String> getCoverageEnv(@NotNull Project project, @NotNull String sessionId) {
    final Map<String, String> envParams = new HashMap<String, String>();
    envParams.put(ENV_QUERY_STRING, getCoverageQuery(project, sessionId).toString());
    return envParams;
  }

  @NotNull
  private static QueryString getCoverageQuery(@NotNull Project project, @NotNull String sessionId) {
    QueryString queryString = new QueryString();
    int debugPort = PhpProjectDebugConfiguration.getInstance(project).getState().getZendDebuggerDebugPort();
    queryString.addParameter("start_debug", "1");
    queryString.addParameter("start_profile", "1");
    queryString.addParameter("send_debug_header", "1");
    queryString.addParameter("no_remote", "1");
    queryString.addParameter("send_sess_end", "1");
    queryString.addParameter("debug_start_session", "1");
    queryString.addParameter("debug_session_id", sessionId);
    queryString.addParameter("debug_port", String.valueOf(debugPort));
    queryString.addParameter("debug_host", ZendDebugUtil.getDebugHost());
    queryString.addParameter("debug_coverage", "1");
    return queryString;
  }

  @NotNull
  public static List<PhpConfigurationOption> getCoverageConfigurationsOptions() {
    // Enables coverage with the integer value 1.
    return Arrays.asList(new PhpConfigurationOption(ZEND_DEBUGGER_ENABLE_COVERAGE, 1));
  }
}
