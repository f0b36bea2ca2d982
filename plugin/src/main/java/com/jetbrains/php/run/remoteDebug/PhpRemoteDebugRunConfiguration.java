/*
 * Run configuration for remote PHP debugging, whose persisted Settings hold a server name, a
 * session id and a connection-filter state. checkConfiguration validates the server and the
 * session id only when filtering is enabled. getState runs that check, turns errors (but not
 * warnings) into ExecutionException, and returns the shared empty state; session setup is left to
 * PhpRemoteDebugDebugRunner. Implementing RunConfigurationWithSuppressedDefaultRunAction hides the
 * plain Run action for this configuration.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configuration.EmptyRunProfileState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.RunConfigurationWithSuppressedDefaultRunAction;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteDebugRunConfiguration extends PhpRunConfiguration<PhpRemoteDebugRunConfiguration.Settings> implements RunConfigurationWithSuppressedDefaultRunAction {

  public static class Settings {
    /**
     * Null means no server, which sends the run down the runner's zero-configuration path.
     */
    private String myServerName = null;
    /**
     * The empty default fails checkConfiguration whenever filtering is enabled.
     */
    private String mySessionId = "";
    /**
     * NOT_INITIALIZED lets isFilterEnabled infer the state from the server name for settings that
     * never stored one.
     */
    private FilterConnections myFilterState = FilterConnections.NOT_INITIALIZED;

    @Attribute("server_name")
    public String getServerName() {
      return myServerName;
    }

    public void setServerName(String serverName) {
      myServerName = serverName;
    }

    @Attribute("session_id")
    public String getSessionId() {
      return mySessionId;
    }

    public void setSessionId(String sessionId) {
      mySessionId = sessionId;
    }

    @Attribute("filter_connections")
    public FilterConnections getFilterState() {
      return myFilterState;
    }

    public void setFilterState(FilterConnections filterState) {
      myFilterState = filterState;
    }

    /**
     * FILTER gives true and NOT_FILTER gives false; NOT_INITIALIZED gives true only with a
     * non-empty server name, so a server "local" enables filtering and a null server does not. The
     * non-short-circuit & evaluates both sides but gives the same result as &&.
     */
    public boolean isFilterEnabled() {
      return myFilterState == FilterConnections.FILTER
             || (myFilterState == FilterConnections.NOT_INITIALIZED & StringUtil.isNotEmpty(getServerName()));
    }
  }

  public enum FilterConnections {
    NOT_INITIALIZED,
    FILTER,
    NOT_FILTER,
  }

  public PhpRemoteDebugRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @NotNull
  protected Settings createSettings() {
    return new Settings();
  }

  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpRemoteDebugRunConfigurationEditor(getProject());
  }

  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    try {
      // Warnings are swallowed so the run still proceeds, while errors become an
      // ExecutionException carrying the same message.
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning ignored) {
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }
    // No process is started by the state itself.
    return EmptyRunProfileState.INSTANCE;
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final Settings settings = getSettings();
    // With filtering off, no check runs at all, so a configuration without a server or session id
    // passes.
    if (settings.isFilterEnabled()) {
      // Server validation is delegated to PhpRunUtil by name.
      PhpRunUtil.checkServerConfigurationByServerName(getProject(), settings.getServerName());
      final String sessionId = settings.getSessionId();
      // A null or empty session id is rejected, because the runner registers its session handler
      // under this id.
      if (StringUtil.isEmpty(sessionId)) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.session.id.cannot.be.empty"));
      }
    }
  }
}
