/*
 * Runs the App Engine development server as a run configuration. getState validates the setup,
 * then starts dev_appserver.py from the SDK folder with the Python executable of the first module
 * that carries the App Engine facet. Host, port, extra parameters, yaml files, working directory
 * and environment come from the run settings. A process listener watches the server output and
 * opens a browser on the configured host and port once a module reports it is starting. Saved
 * settings that still hold a PHP CGI path are rewritten into an explicit command-line parameter
 * after loading.
 */
package com.jetbrains.php.gae.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.gae.AppEnginePhpUtil;
import com.jetbrains.php.gae.facet.AppEnginePhpFacet;
import com.jetbrains.php.gae.facet.AppEnginePhpFacetConfiguration;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpUrlUtil;
import com.jetbrains.php.util.QueryString;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppEnginePhpRunConfiguration extends PhpRefactoringListenerRunConfiguration<AppEnginePhpRunSettings> {
  protected AppEnginePhpRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected AppEnginePhpRunSettings createSettings() {
    return new AppEnginePhpRunSettings();
  }

  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new AppEnginePhpRunConfigurationEditor(getProject());
  }

  @Nullable
  public final RunProfileState getState(@NotNull Executor executor, @NotNull final ExecutionEnvironment env) throws ExecutionException {
    // Warnings are tolerated so the server still starts; any other configuration exception aborts
    // the launch as an ExecutionException with the same message.
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning e) {
      // ignore warning
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }

    final Project project = getProject();
    CommandLineState commandLineState = new CommandLineState(env) {
      @NotNull
      protected ProcessHandler startProcess() throws ExecutionException {
        // A normal run passes no extra environment and leaves PHP remote debugging off.
        GeneralCommandLine commandLine = createGeneralCommandLine(null, false);
        // Server output is decoded with the project's default encoding.
        final OSProcessHandler processHandler = new OSProcessHandler(commandLine) {
          @Override
          public Charset getCharset() {
            return EncodingProjectManager.getInstance(project).getDefaultCharset();
          }
        };
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        ProcessTerminatedListener.attach(processHandler, project);
        // An empty query makes the browser open the server root.
        addBrowserOpeningListener(processHandler, QueryString.EMPTY);
        return processHandler;
      }
    };
    commandLineState.setConsoleBuilder(TextConsoleBuilderFactory.getInstance().createBuilder(project));
    return commandLineState;
  }

  /**
   * The listener opens the browser at most once and detaches itself, either at the first output
   * chunk containing "Starting module" or when the process terminates without it.
   */
  public void addBrowserOpeningListener(final ProcessHandler handler, final QueryString query) {
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        String line = event.getText();
        if (line.contains("Starting module")) {
          openLink(query);
          // Removing the listener after the first match stops the browser from opening again if
          // the marker is printed for further modules.
          handler.removeProcessListener(this);
        }
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        handler.removeProcessListener(this);
      }
    });
  }

  private void openLink(@NotNull QueryString queryString) {
    AppEnginePhpRunSettings settings = getSettings();
    // The URL uses the settings' host and port with path "/", e.g. localhost and 8080 address the
    // root of localhost:8080; the query string is then joined onto it.
    final String url = PhpDebugUtil.createUrl(settings.getHost(), settings.getPort(), "http", "/");
    BrowserLauncher.getInstance().browse(
      PhpUrlUtil.joinUrl(url, queryString),
      null, getProject());
  }

  /**
   * Produces python, sdk/dev_appserver.py, an optional debug flag, host, port, user parameters,
   * then yaml files or ".". getState runs checkConfiguration first, which throws when no facet
   * exists.
   */
  @NotNull
  GeneralCommandLine createGeneralCommandLine(Map<String, String> commandLineEnv, boolean enableDebug) throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    AppEnginePhpFacetConfiguration configuration = findFacet();
    assert configuration != null;
    final String pythonPath = configuration.getPythonPath();
    assert pythonPath != null;
    commandLine.setExePath(pythonPath);

    final String sdkFolder = configuration.getSdkFolder();
    commandLine.addParameter(AppEnginePhpUtil.buildSystemIndependentPath(sdkFolder, "dev_appserver.py"));

    AppEnginePhpRunSettings settings = getSettings();

    if (enableDebug) {
      commandLine.addParameter("--php_remote_debugging=yes");
    }

    // An empty working directory falls back to the project base directory.
    String workingDir = settings.getWorkingDirectory();
    if (StringUtil.isEmpty(workingDir)) {
      workingDir = getProject().getBaseDir().getPath();
    }
    commandLine.withWorkDirectory(workingDir);


    final String host = settings.getHost();
    if (!"localhost".equals(host) && !StringUtil.isEmptyOrSpaces(host)) {
      commandLine.addParameter("--host=" + host);
    }
    int port = settings.getPort();
    if (port != 8080) {
      commandLine.addParameter("--port=" + port);
    }

    String parameters = settings.getParameters();
    if (!StringUtil.isEmptyOrSpaces(parameters)) {
      // Splits on spaces but keeps quoted segments together, so a quoted value containing spaces
      // stays one argument.
      List<String> parametersList = StringUtil.splitHonorQuotes(parameters, ' ');
      commandLine.addParameters(parametersList);
    }

    String yamlFilesString = settings.getYamlFiles();
    // "." is appended as the application path unless some yaml entry names a target, meaning it
    // does not start with "--" or is "."; e.g. only "--x=1" still gets ".", while "app.yaml"
    // suppresses it.
    boolean addDot = true;

    if (!StringUtil.isEmptyOrSpaces(yamlFilesString)) {
      String[] yamlFiles = ParametersList.parse(yamlFilesString);
      for (String yamlFile : yamlFiles) {
        if (!yamlFile.startsWith("--") || ".".equals(yamlFile)) {
          addDot = false;
        }
        commandLine.addParameter(yamlFile);
      }
    }
    if (addDot) {
      commandLine.addParameter(".");
    }

    // Settings variables are applied first and the caller's map second, so for a shared key the
    // caller's value wins.
    commandLine.withEnvironment(settings.getEnvs());
    commandLine.withEnvironment(commandLineEnv);

    // With parent environment passing off, the process receives only the explicitly set variables.
    commandLine.withParentEnvironmentType(
      settings.isPassParentEnvs()
      ? GeneralCommandLine.ParentEnvironmentType.CONSOLE
      : GeneralCommandLine.ParentEnvironmentType.NONE
    );

    return commandLine;
  }

  /**
   * Returns the configuration of the first module, in ModuleManager order, that has the facet, or
   * null when none has; facets on later modules are ignored.
   */
  private AppEnginePhpFacetConfiguration findFacet() {
    for (Module module : ModuleManager.getInstance(getProject()).getModules()) {
      AppEnginePhpFacetConfiguration moduleConfiguration = AppEnginePhpFacet.getConfig(module);
      if (moduleConfiguration != null) {
        return moduleConfiguration;
      }
    }
    return null;
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final AppEnginePhpFacetConfiguration facetConfiguration = findFacet();

    if (facetConfiguration == null) {
      if (PlatformUtils.isPhpStorm()) {
        final RuntimeConfigurationError exc = new RuntimeConfigurationError("Please enable App Engine support for the project");
        exc.setQuickFix(new EditAppEnginePhpSettingsFix());
        throw exc;
      }
      else {
        throw new RuntimeConfigurationError("Please configure the App Engine facet for the module");
      }
    }
    else {
      final String sdkFolder = facetConfiguration.getSdkFolder();
      if (!AppEnginePhpUtil.isAppEngineSdkFolder(sdkFolder)) {
        final RuntimeConfigurationException exc = new RuntimeConfigurationError("Please specify a valid App Engine SDK folder");
        if (PlatformUtils.isPhpStorm()) {
          exc.setQuickFix(new EditAppEnginePhpSettingsFix());
        }
        throw exc;
      }

      final String pythonPath = facetConfiguration.getPythonPath();
      if (!AppEnginePhpUtil.isValidPythonPath(pythonPath)) {
        final RuntimeConfigurationException exc = new RuntimeConfigurationError("Please specify a valid Python executable path");
        if (PlatformUtils.isPhpStorm()) {
          exc.setQuickFix(new EditAppEnginePhpSettingsFix());
        }
        throw exc;
      }
    }
    final AppEnginePhpRunSettings settings = getSettings();
    // An empty value is accepted because createGeneralCommandLine substitutes the project base
    // directory.
    String workingdir = settings.getWorkingDirectory();
    if (!StringUtil.isEmpty(workingdir)) {
      File dir = new File(workingdir);
      if (!dir.exists() || !dir.isDirectory()) {
        throw new RuntimeConfigurationWarning("Working dir does not exist.");
      }
    }

    String host = settings.getHost();
    if (StringUtil.isEmptyOrSpaces(host)) {
      throw new RuntimeConfigurationWarning("Host field is empty");
    }
  }

  @Override
  protected void fixSettingsAfterDeserialization(@NotNull final AppEnginePhpRunSettings settings) {
    super.fixSettingsAfterDeserialization(settings);
    final String cgiPath = settings.getPhpCgiPath();
    //noinspection ConstantConditions
    if (!StringUtil.isEmpty(cgiPath)) {
      String parameters = settings.getParameters();
      if (StringUtil.isEmptyOrSpaces(parameters)) {
        parameters = "--php_executable_path=" + cgiPath;
      }
      else {
        parameters += " --php_executable_path=" + cgiPath;
      }
      settings.setParameters(parameters);
      settings.setPhpCgiPath(null);
    }
  }

  /**
   * Quick fix attached to configuration errors; it opens the settings dialog at the page with this
   * display name for the current project.
   */
  private class EditAppEnginePhpSettingsFix implements Runnable {

    @Override
    public void run() {
      ShowSettingsUtil.getInstance().showSettingsDialog(getProject(), "Google App Engine for PHP");
    }
  }
}
