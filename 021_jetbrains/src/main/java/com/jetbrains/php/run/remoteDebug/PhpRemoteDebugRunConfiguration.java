/*
 * Run configuration for remote PHP debugging that holds a server name and a session id in its
 * Settings, edited by PhpRemoteDebugRunConfigurationEditor and executed by
 * PhpRemoteDebugDebugRunner. getState runs checkConfiguration, which rejects an unusable server or
 * an empty session id. Warnings are ignored and errors become an ExecutionException; otherwise a
 * MockCommandLineState is returned.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.MockCommandLineState;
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

public class PhpRemoteDebugRunConfiguration extends PhpRunConfiguration<PhpRemoteDebugRunConfiguration.Settings> implements
                                                                                                                  RunConfigurationWithSuppressedDefaultRunAction {

  public static class Settings {
    private String myServerName = null;
    private String mySessionId = "";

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
  }

  public PhpRemoteDebugRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  @NotNull
  protected Settings createSettings() {
    return new Settings();
  }

  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpRemoteDebugRunConfigurationEditor(getProject());
  }

  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    try {
      // RuntimeConfigurationWarning is caught first and ignored, so only errors stop the run. The
      // error's message is carried into the ExecutionException.
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning ignored) {
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }

    return new MockCommandLineState(env);
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    Settings settings = getSettings();
    String serverName = settings.getServerName();
    // The server check runs first, and the session id is checked only if that call returns without
    // throwing.
    PhpRunUtil.checkServerConfigurationByServerName(getProject(), serverName);
    String newId = settings.getSessionId();
    // StringUtil.isEmpty is true for both null and an empty string. The editor trims the id, so an
    // id of only spaces also ends up here.
    if (StringUtil.isEmpty(newId)) {
      throw new RuntimeConfigurationError(
        PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.session.id.cannot.be.empty"));
    }
  }
}
