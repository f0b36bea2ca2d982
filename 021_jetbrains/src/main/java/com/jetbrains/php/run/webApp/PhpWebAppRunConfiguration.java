/*
 * Runs a PHP web application by opening a browser at a URL built from a configured server and
 * start path. The settings hold the server name, the browser and the start URL, and are saved as
 * named attributes. Before running, the configuration is checked: errors stop the run, while a
 * malformed URL only raises a warning that is ignored. Both the normal run and the debug runner
 * reach the browser through doExecute; the normal run passes an empty query string and the
 * debugger passes its debug query.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.ide.browsers.BrowsersConfiguration;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpUrlUtil;
import com.jetbrains.php.util.QueryString;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class PhpWebAppRunConfiguration extends PhpRunConfiguration<PhpWebAppRunConfiguration.Settings> {

  /**
   * Defaults are no browser, no server and a start URL of "/", so a new configuration points at
   * the server root.
   */
  public static class Settings {
    private BrowsersConfiguration.BrowserFamily myBrowser = null;
    private String myStartUrl = "/";
    private String myServerName = null;

    /**
     * The attribute names are the keys under which each setting is written when the configuration
     * is saved.
     */
    @Attribute("server_name")
    public String getServerName() {
      return myServerName;
    }

    public void setServerName(String serverName) {
      myServerName = serverName;
    }

    @Attribute("browser")
    public BrowsersConfiguration.BrowserFamily getBrowser() {
      return myBrowser;
    }

    public void setBrowser(BrowsersConfiguration.BrowserFamily browser) {
      myBrowser = browser;
    }

    @Attribute("start_url")
    public String getStartUrl() {
      return myStartUrl;
    }

    public void setStartUrl(String startUrl) {
      myStartUrl = startUrl;
    }
  }

  public PhpWebAppRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected Settings createSettings() {
    return new Settings();
  }

  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpWebAppRunConfigurationEditor(getProject());
  }

  public RunProfileState getState(@NotNull final Executor executor,
                                  @NotNull final ExecutionEnvironment env) throws ExecutionException {
    try {
      // The warning catch has to come before the broader one, because RuntimeConfigurationWarning
      // is a subclass of RuntimeConfigurationException. Without that order a warning would abort
      // the run.
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning ignored) {
      // warnings do not prevent running
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }
    return new RunProfileState() {
      @Override
      public ExecutionResult execute(final Executor executor, @NotNull final ProgramRunner runner) throws ExecutionException {
        // A plain run only opens the browser; returning null means no process or console is
        // attached to the run.
        doExecute(QueryString.empty());
        return null;
      }

      public RunnerSettings getRunnerSettings() {
        return env.getRunnerSettings();
      }

      public ConfigurationPerRunnerSettings getConfigurationSettings() {
        return env.getConfigurationSettings();
      }
    };
  }

  /**
   * Looks up the server by name on each call, so edits to the server's host or port take effect on
   * the next run.
   */
  public void doExecute(@NotNull QueryString queryString) {
    final Settings settings = getSettings();

    final PhpServer server = PhpProjectConfigurationFacade.getInstance(getProject()).findServer(settings.getServerName());
    final String host = server.getHost();
    // The address uses the http scheme with the server's host and port and the start URL from the
    // settings.
    final String url = PhpDebugUtil.createUrl(host, server.getPort(), "http", settings.getStartUrl());

    // Adds the given query to the URL and opens it in the chosen browser.
    BrowsersConfiguration.launchBrowser(settings.getBrowser(), PhpUrlUtil.joinUrl(url, queryString));
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final Settings settings = getSettings();

    String serverName = settings.getServerName();
    // Problems with the server are raised by this helper as configuration exceptions, which
    // getState turns into execution failures.
    PhpServer server = PhpRunUtil.checkServerConfigurationByServerName(getProject(), serverName);
    String startUrl = settings.getStartUrl();
    String host = server.getHost();
    startUrl = PhpDebugUtil.createUrl(host, server.getPort(), "http", startUrl);
    try {
      // Building a URL only checks that the address is well formed; nothing is connected to.
      new URL(startUrl);
    }
    catch (MalformedURLException ignored) {
      // A malformed URL yields only a warning, which getState ignores, so the browser is still
      // launched with it.
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpWebAppRunConfigurationEditor.malformed.start.url", startUrl));
    }
  }
}
