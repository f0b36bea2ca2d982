/*
 * Run configuration that starts PHP's built-in web server. Settings holds the host, port, document
 * root, optional router script and generic command-line settings, persisted as XML through the
 * annotated getters. Paths are passed through serializePath before saving and deserializePath
 * after loading. checkConfiguration validates the settings in a fixed order and throws on the
 * first problem. createCommandLineCommand turns them into the interpreter's -S and -t options plus
 * an optional router script, imported command-line settings and environment, and it asserts that
 * host and document root are set.
 */
package com.jetbrains.php.run.builtInWebServer;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpCommandLineCommand;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.run.PhpCommandLineRunConfiguration;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpBuiltInWebServerConfiguration extends PhpCommandLineRunConfiguration<PhpBuiltInWebServerConfiguration.Settings> {
  /**
   * String setters call nullize, so empty input is stored as null, which the checks treat as
   * unset. Defaults are host "localhost", port 80 and router script off.
   */
  public static class Settings {
    private String myHost = "localhost";
    private int myPort = 80;
    private String myDocumentRoot;
    private boolean myUseRouterScript = false;
    private String myRouterScript;

    @Attribute("host")
    @Nullable
    public String getHost() {
      return myHost;
    }

    public void setHost(@Nullable String host) {
      myHost = StringUtil.nullize(host);
    }

    @Attribute("port")
    public int getPort() {
      return myPort;
    }

    public void setPort(int port) {
      myPort = port;
    }

    @Attribute("document_root")
    @Nullable
    public String getDocumentRoot() {
      return myDocumentRoot;
    }

    public void setDocumentRoot(@Nullable String documentRoot) {
      myDocumentRoot = StringUtil.nullize(documentRoot);
    }

    @Attribute("use_router_script")
    public boolean isUseRouterScript() {
      return myUseRouterScript;
    }

    public void setUseRouterScript(boolean useRouterScript) {
      myUseRouterScript = useRouterScript;
    }

    @Attribute("router_script")
    @Nullable
    public String getRouterScript() {
      return myRouterScript;
    }

    public void setRouterScript(@Nullable String routerScript) {
      myRouterScript = StringUtil.nullize(routerScript);
    }

    private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();

    /**
     * Written without a wrapping tag of its own, so its fields sit directly inside the settings
     * element.
     */
    @Property(surroundWithTag = false)
    @NotNull
    public PhpCommandLineSettings getCommandLineSettings() {
      return myCommandLineSettings;
    }

    public void setCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) {
      myCommandLineSettings = commandLineSettings;
    }
  }

  /**
   * Minimum interpreter version, as split parts of "5.4".
   */
  public static final String[] PHP_5_4_PREFIX = {"5", "4"};

  public PhpBuiltInWebServerConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  @NotNull
  protected Settings createSettings() {
    return new Settings();
  }

  @Override
  protected void fixSettingsAfterDeserialization(@NotNull Settings settings) {
    // Restores stored paths to usable form right after loading; fixSettingsBeforeSerialization
    // does the reverse, so the two must stay symmetric.
    settings.setDocumentRoot(PhpConfigurationUtil.deserializePath(settings.getDocumentRoot()));
    settings.setRouterScript(PhpConfigurationUtil.deserializePath(settings.getRouterScript()));
  }

  @Override
  protected void fixSettingsBeforeSerialization(@NotNull Settings settings) {
    settings.setDocumentRoot(PhpConfigurationUtil.serializePath(settings.getDocumentRoot()));
    settings.setRouterScript(PhpConfigurationUtil.serializePath(settings.getRouterScript()));
  }

  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpBuiltInWebServerRunConfigurationEditor(getProject());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    Settings settings = getSettings();

    String host = settings.getHost();
    // Errors surface in this order: host, port, document root, router script, command-line
    // settings, interpreter, then version.
    if (StringUtil.isEmptyOrSpaces(host)) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "host"));
    }

    int port = settings.getPort();
    // Ports outside the range 1-65535 are rejected.
    if (port <= 0 || port > 65535) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "port"));
    }

    String documentRoot = settings.getDocumentRoot();
    // findDirectory also returns null for a blank path, so an unset root fails here too.
    if (PhpRunUtil.findDirectory(documentRoot) == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "document root"));
    }

    // The router script is required only when enabled; a stale path is ignored otherwise.
    if (settings.isUseRouterScript()) {
      String routerScript = settings.getRouterScript();
      if (PhpRunUtil.findFile(routerScript) == null) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "router script"));
      }
    }

    PhpRunUtil.checkCommandLineSettings(settings.getCommandLineSettings());

    Project project = getProject();
    PhpRunUtil.checkPhpInterpreter(project);

    PhpInfo phpInfo = PhpProjectConfigurationFacade.getInstance(project).getPhpInfo();
    // The version check runs only when PHP info is available; null info skips it. Example:
    // "5.3.10" compares below "5.4" because 3 < 4 and is rejected, while "7.0" passes.
    if (phpInfo != null) {
      String phpInfoVersion = phpInfo.getVersion();
      // Requires the interpreter version to be at least PHP_5_4_PREFIX.
      if (StringUtil.compareVersionNumbers(phpInfoVersion, StringUtil.join(PHP_5_4_PREFIX, ".")) < 0) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.0.is.only.available.since.1", "Built-in web server", "PHP 5.4"),
          PhpProjectConfigurable.createFix(project)
        );
      }
    }
  }

  @Override
  @NotNull
  protected PhpCommandLineCommand createCommandLineCommand(@NotNull Map<String, String> env) throws ExecutionException {
    // Can throw ExecutionException if the interpreter command cannot be built, which is the case
    // checkPhpInterpreter reports during validation.
    PhpCommandLineCommand phpCommandLine = PhpCommandLineCommand.create(getProject());

    Settings settings = getSettings();

    String documentRoot = settings.getDocumentRoot();
    assert documentRoot != null;

    String host = settings.getHost();
    assert host != null;

    // Example: host "localhost" and port 8000 give the options "-S localhost:8000".
    phpCommandLine.addOption("-S").addOption(host + ":" + settings.getPort());
    phpCommandLine.addOption("-t").addOption(documentRoot);
    // When enabled, the router script is set as the command's script.
    if (settings.isUseRouterScript()) {
      phpCommandLine.setScript(settings.getRouterScript());
    }

    // Command-line settings are imported after the server options, and then the caller's
    // environment is added.
    phpCommandLine.importCommandLineSettings(settings.getCommandLineSettings(), null);
    phpCommandLine.addEnvs(env);

    return phpCommandLine;
  }
}
