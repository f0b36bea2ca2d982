/*
 * Opens a browser at a URL built from a configured PHP server's host and port, a scheme chosen by
 * the HTTPS flag, and a start path. Settings holds the fields persisted as XML attributes. A plain
 * run goes through getState, whose state calls doExecute with an empty query; the debug runner
 * calls doExecute itself with a debugger query. checkConfiguration validates the server and checks
 * that the assembled URL parses.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserReferenceConverter;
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
   * Persisted run settings. The start URL defaults to "/" and HTTPS to off, while the browser and
   * server name start as null.
   */
  public static class Settings {
    private WebBrowser myBrowser;
    private String myStartUrl = "/";
    private String myServerName;
    private boolean isHTTPS = false;

    public Settings() {
    }

    @Attribute("server_name")
    public String getServerName() {
      return myServerName;
    }

    public void setServerName(String serverName) {
      myServerName = serverName;
    }

    /**
     * The browser is stored through the converter rather than as the object itself.
     */
    @Attribute(converter = WebBrowserReferenceConverter.class)
    public WebBrowser getBrowser() {
      return myBrowser;
    }

    public void setBrowser(WebBrowser browser) {
      myBrowser = browser;
    }

    @Attribute("start_url")
    public String getStartUrl() {
      return myStartUrl;
    }

    public void setStartUrl(String startUrl) {
      myStartUrl = startUrl;
    }

    @Attribute("is_https")
    public boolean isHTTPS() {
      return isHTTPS;
    }

    public void setHTTPS(boolean HTTPS) {
      isHTTPS = HTTPS;
    }
  }

  public PhpWebAppRunConfiguration(Project project, ConfigurationFactory configurationFactory, String name) {
    super(project, configurationFactory, name);
  }

  @Override
  @NotNull
  protected Settings createSettings() {
    return new Settings();
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpWebAppRunConfigurationEditor(getProject());
  }

  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) {
    // Running starts no process: execute only opens the browser and yields no ExecutionResult.
    return new RunProfileState() {
      @Override
      public ExecutionResult execute(Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
        doExecute(QueryString.empty());
        return null;
      }
    };
  }

  /**
   * Resolves the server by name on every call, so host and port come from the server's current
   * definition, then appends the query string to the base URL before opening it in the chosen
   * browser.
   */
  public void doExecute(@NotNull QueryString queryString) {
    Settings settings = getSettings();
    final PhpServer server = PhpProjectConfigurationFacade.getInstance(getProject()).findServer(settings.getServerName());
    final String hostname = server.getHost();
    final String url =
      PhpDebugUtil.createUrl(hostname, server.getPort(), settings.isHTTPS ? "https" : "http", settings.getStartUrl());
    BrowserLauncher.getInstance().browse(PhpUrlUtil.joinUrl(url, queryString),
                                         settings.getBrowser(), getProject());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    Settings settings = getSettings();
    final String serverName = settings.getServerName();
    // Server validation is delegated here; the returned server supplies the host and port for the
    // URL check below.
    final PhpServer server = PhpRunUtil.checkServerConfigurationByServerName(getProject(), serverName);
    final String startUrl = settings.getStartUrl();
    final String hostname = server.getHost();
    String fullStartUrl =
      PhpDebugUtil.createUrl(hostname, server.getPort(), settings.isHTTPS ? "https" : "http", startUrl);
    try {
      // The URL object is built only to test the syntax and is then discarded.
      new URL(fullStartUrl);
    }
    catch (MalformedURLException e) {
      // A malformed URL is reported as a warning, not an error, and the message includes the full
      // assembled URL.
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpWebAppRunConfigurationEditor.malformed.start.url", fullStartUrl));
    }
  }
}
