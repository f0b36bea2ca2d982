/*
 * Plugs the Zend Debugger into the PHP debug framework. It supplies the ini options a run needs,
 * starts the listening server on the configured port, and builds the query parameters that point a
 * PHP process back at that listener. Debug and coverage runs both read the port and host from the
 * project's debug configuration. Both put their parameters into a QUERY_STRING environment
 * variable.
 */
package com.jetbrains.php.debug.zend;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerServerConnectionManager;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerDriver;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.util.QueryString;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerExtension implements PhpDebugExtension {
  /**
   * Shared instance; the class has only static constants, so it keeps no per-instance state.
   */
  public static final ZendDebuggerExtension INSTANCE = new ZendDebuggerExtension();
  public static final String NAME = "Zend Debugger";

  @NotNull
  public String getName() {
    return "Zend Debugger";
  }

  private static final String ZEND_DEBUGGER_ALLOW_HOSTS = "zend_debugger.allow_hosts";
  private static final String ZEND_DEBUGGER_ENABLE_COVERAGE = "zend_debugger.enable_coverage";

  @NotNull
  public List<PhpConfigurationOption> getDebugConfigurationsOptions(@NotNull final Project project, @NotNull String remoteHost) {
    // The allow_hosts option is filled from the host stored in the project debug configuration,
    // the same host later sent as debug_host.
    final String allowedHosts = PhpProjectDebugConfiguration.getInstance(project).getZendDebuggerHost();
    return ContainerUtil.newArrayList(
      new PhpConfigurationOption(ZEND_DEBUGGER_ALLOW_HOSTS, allowedHosts)
    );
  }

  @NotNull
  public PhpDebugServer startDebugServer(@NotNull Project project) throws ExecutionException {
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
    // This only checks when assertions are enabled; with them off, a null state fails with
    // NullPointerException on the next line instead.
    assert state != null;
    final int port = state.getZendDebuggerDebugPort();
    // Delegates so both overloads start the server the same way, here with the port saved in the
    // project state.
    return startDebugServer(project, port);
  }

  @NotNull
  public PhpDebugServer startDebugServer(@NotNull Project project, int port) throws ExecutionException {
    // The result of start is cast, so it must be a PhpDebugServer or this throws
    // ClassCastException.
    return (PhpDebugServer)ZendDebuggerServerConnectionManager.getInstance().start(port);
  }

  @NotNull
  public PhpDebugConnectionManager createDebugConnectionManager() {
    // Each call returns a new generic manager; nothing Zend-specific is configured here.
    return new PhpDebugConnectionManager();
  }

  @NotNull
  public PhpDebugDriver getDebugDriver() {
    return ZendDebuggerDriver.INSTANCE;
  }

  @NotNull
  public Map<String, String> getDebugEnv(@NotNull Project project, boolean breakAtFirstLine, @NotNull String sessionId) {
    final Map<String, String> environment = new HashMap<String, String>();
    // Each call builds a fresh map holding only the QUERY_STRING entry, rendered from
    // getDebugQuery.
    environment.put(ENV_QUERY_STRING, getDebugQuery(project, breakAtFirstLine, sessionId).toString());
    return environment;
  }

  @NotNull
  public QueryString getDebugQuery(@NotNull Project project, boolean breakAtFistLine, @NotNull String sessionId) {
    final QueryString queryParameters = new QueryString();
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
    assert state != null;
    final int port = state.getZendDebuggerDebugPort();
    // debug_port and debug_host carry the same port and host used by startDebugServer and the
    // allow_hosts option, so the session connects to the IDE's listener.
    queryParameters.addParameter("start_debug", "1");
    queryParameters.addParameter("send_sess_end", "1");
    queryParameters.addParameter("debug_start_session", "1");
    queryParameters.addParameter("debug_session_id", sessionId);
    queryParameters.addParameter("debug_port", String.valueOf(port));
    queryParameters.addParameter("debug_host", PhpProjectDebugConfiguration.getInstance(project).getZendDebuggerHost());
    // debug_stop is added only when breaking at the first line; otherwise the parameter is left
    // out entirely.
    if (breakAtFistLine) {
      queryParameters.addParameter("debug_stop", "1");
    }
    return queryParameters;
  }

  /**
   * Shared by the debug and coverage environments, so both runs pass their parameters the same
   * way.
   */
  private static final String ENV_QUERY_STRING = "QUERY_STRING";

  @NotNull
  public static Map<String, String> getCoverageEnv(@NotNull Project project, @NotNull String sessionId) {
    final Map<String, String> environment = new HashMap<String, String>();
    environment.put(ENV_QUERY_STRING, getCoverageQuery(project, sessionId).toString());
    return environment;
  }

  @NotNull
  private static QueryString getCoverageQuery(@NotNull Project project, @NotNull String sessionId) {
    final QueryString queryParameters = new QueryString();
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
    assert state != null;
    final int port = state.getZendDebuggerDebugPort();
    // Repeats the debug session parameters and adds start_profile, send_debug_header, no_remote
    // and debug_coverage; debug_stop is never sent.
    queryParameters.addParameter("start_debug", "1");
    queryParameters.addParameter("start_profile", "1");
    queryParameters.addParameter("send_debug_header", "1");
    queryParameters.addParameter("no_remote", "1");
    queryParameters.addParameter("send_sess_end", "1");
    queryParameters.addParameter("debug_start_session", "1");
    queryParameters.addParameter("debug_session_id", sessionId);
    queryParameters.addParameter("debug_port", String.valueOf(port));
    queryParameters.addParameter("debug_host", PhpProjectDebugConfiguration.getInstance(project).getZendDebuggerHost());
    queryParameters.addParameter("debug_coverage", "1");
    return queryParameters;
  }

  @NotNull
  public static List<PhpConfigurationOption> getCoverageConfigurationsOptions() {
    // Coverage is switched on by passing the integer 1; the returned singleton list cannot be
    // modified.
    return Collections.singletonList(new PhpConfigurationOption(ZEND_DEBUGGER_ENABLE_COVERAGE, 1));
  }
}
