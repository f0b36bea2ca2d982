/*
 * Defines a local PHPUnit run configuration that checks its settings, builds a PHP command running
 * the PHPUnit helper script, and starts that command with a test console attached. Settings holds
 * the test runner settings and the PHP command line settings; three paths are converted by
 * PhpConfigurationUtil when loaded and again before being saved. getState first runs
 * checkConfiguration, then returns a CommandLineState that starts the prepared command.
 * createCommandLine takes its working directory from getWorkingDirectory, which picks the
 * alternative configuration file's parent, the test directory or the test file's parent.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.psi.PsiFile;
import com.intellij.testIntegration.TestLocationProvider;
import com.intellij.util.PathUtil;
import com.intellij.util.xmlb.annotations.Property;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpCommandLineCommand;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Local PHPUnit run configuration. Supports running of PHPUnit test suite, class, method or some custom configuration file.
 */
public class PhpUnitLocalRunConfiguration extends PhpRunConfiguration<PhpUnitLocalRunConfiguration.Settings> implements LocatableConfiguration {
  /**
   * Persisted state of the configuration; with surroundWithTag = false on both getters, the nested
   * settings are written directly into the configuration's element instead of inside wrapper tags.
   * Both fields start as fresh instances, so a new configuration never has null settings.
   */
  public static class Settings {
    @NotNull private PhpUnitTestRunnerSettings myTestRunnerSettings = new PhpUnitTestRunnerSettings();
    @Property(surroundWithTag = false)
    @NotNull
    public PhpUnitTestRunnerSettings getTestRunnerSettings() {
      return myTestRunnerSettings;
    }

    public void setTestRunnerSettings(@NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
      myTestRunnerSettings = testRunnerSettings;
    }

    @NotNull private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();
    @Property(surroundWithTag = false)
    @NotNull
    public PhpCommandLineSettings getCommandLineSettings() {
      return myCommandLineSettings;
    }

    public void setCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) {
      myCommandLineSettings = commandLineSettings;
    }
  }

  protected PhpUnitLocalRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected Settings createSettings() {
    return new Settings();
  }

  /**
   * Reverses fixSettingsBeforeSerialization for the same three paths (directory, test file,
   * configuration file); the class name, method name and scope are left as they were read.
   */
  @Override
  protected void fixSettingsAfterDeserialization(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  /**
   * Only path values go through serializePath; class and method names are stored unchanged.
   */
  @Override
  protected void fixSettingsBeforeSerialization(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  /**
   * Default entry point: builds a command with no extra environment variables or arguments and
   * hands it to the two-argument getState.
   */
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    return getState(env, createCommandLine(Collections.emptyMap()));
  }

  /**
   * Lets a caller pass a prebuilt command, for example one made by createCommandLine with extra
   * arguments, while keeping the same validation and console setup.
   */
  public RunProfileState getState(@NotNull final ExecutionEnvironment env,
                                  @NotNull final PhpCommandLineCommand command) throws ExecutionException {
    // Warnings are swallowed so the run still starts, while any other
    // RuntimeConfigurationException, such as RuntimeConfigurationError, stops it with its message;
    // the warning clause must come first because it is the narrower type.
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning ignored) {
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }

    return new CommandLineState(env) {
      @NotNull
      @Override
      protected OSProcessHandler startProcess() throws ExecutionException {
        // The command was built before getState was called, so the OS process starts from exactly
        // that command, with no settings read again at this point.
        GeneralCommandLine commandLine = command.createGeneralCommandLine();
        OSProcessHandler processHandler = new OSProcessHandler(commandLine.createProcess(), commandLine.getCommandLineString()) {
          @Override
          public Charset getCharset() {
            // Process output is decoded with the project's default encoding rather than the
            // platform default.
            return EncodingProjectManager.getInstance(getProject()).getDefaultCharset();
          }
        };
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        // Attaching the termination listener makes the exit of the process get reported in the
        // project once it ends.
        ProcessTerminatedListener.attach(processHandler, getProject());
        return processHandler;
      }

      @Override
      public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        // Replaces the default console: the process starts first, then a test console is built
        // whose location provider resolves test names within the project, so results can lead back
        // to source; message filters are added before the result is returned.
        ProcessHandler processHandler = startProcess();
        TestLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(getProject());
        ConsoleView consoleView = PhpUnitExecutionUtil.createConsole(getProject(), processHandler, env, executor, locationProvider);
        PhpExecutionUtil.addMessageFilters(getProject(), consoleView);
        return new DefaultExecutionResult(consoleView, processHandler);
      }
    };
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    // Checks run in a fixed order: the scope's target, the configuration file, the bootstrap file,
    // the command line settings and finally the PHP interpreter, and the first failure throws.
    // Errors about project-level PHPUnit settings carry a fix created by PhpUnitConfigurable for
    // that project.
    Project project = getProject();
    Settings settings = getSettings();
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

    PhpUnitConfiguration.State phpUnitConfiguration = PhpUnitConfiguration.getInstance(project).getState();
    // Each scope checks only what it needs: Directory needs an existing directory, Class a file
    // plus the named class in it, Method also the named method in the class returned by
    // getAndCheckClass, and XML some configuration file in use.
    switch (testRunnerSettings.getScope()) {
      case Directory:
        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "directory"));
        }
        break;
      case Class: {
        PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (file == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "file"));
        }

        PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), file, project);
        break;
      }
      case Method: {
        PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (file == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "file"));
        }

        PhpClass clazz = PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), file, project);
        PhpUnitUtil.getAndCheckMethod(testRunnerSettings.getMethodName(), clazz);
        break;
      }
      case XML:
        // Example: XML scope with neither the alternative file nor the project configuration file
        // enabled fails here, because there would be no test list to run.
        if (!testRunnerSettings.isUseAlternativeConfigurationFile() && !phpUnitConfiguration.isUseConfigurationFile()) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "configuration file"),
            PhpUnitConfigurable.createFix(project));
        }
    }

    // An enabled alternative file must have a valid path whatever the project says; the project's
    // own path is checked only when the alternative file is off and the project turns its
    // configuration file on.
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      if (!PhpRunUtil.isValidFilePath(testRunnerSettings.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "configuration file"));
      }
    }
    else {
      if (phpUnitConfiguration.isUseConfigurationFile() && !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "configuration file"),
          PhpUnitConfigurable.createFix(project));
      }
    }

    // The bootstrap file is checked for every scope, but only when the project enables it.
    if (phpUnitConfiguration.isUseBootstrapFile() && !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getBootstrapFilePath())) {
      throw new RuntimeConfigurationError(
        PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "bootstrap file"),
        PhpUnitConfigurable.createFix(project));
    }
    PhpRunUtil.checkCommandLineSettings(getSettings().getCommandLineSettings());

    PhpRunUtil.checkPhpInterpreter(getProject());
  }

  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpUnitRunConfigurationEditor(getProject());
  }

  @Override
  public boolean isGeneratedName() {
    // Whether the current name was produced automatically is decided by PhpRunUtil.
    return PhpRunUtil.isGeneratedName(this);
  }

  @Override
  public String suggestedName() {
    // The name comes from the target of the current scope; null values become empty strings first,
    // so PathUtil and toShortName always get a string. Example: Directory scope with "/app/tests"
    // suggests "tests".
    PhpUnitTestRunnerSettings testRunnerSettings = getSettings().getTestRunnerSettings();
    PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));
      case Class:
        return PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName()));
      case Method:
        return StringUtil.notNullize(testRunnerSettings.getMethodName());
      case XML:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getConfigurationFilePath()));
    }

    // Reached only if Scope has a constant that is not handled above; with assertions disabled the
    // method returns null.
    assert false : "Unknown scope: " + scope;

    return null;
  }

  @Nullable
  public static String getWorkingDirectory(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    // If there is configuration file alternative, it must be in the same directory as PHPUnit process working directory
    String configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    // A configuration file path takes priority over every scope. It is used only when the
    // alternative file is enabled.
    if (testRunnerSettings.isUseAlternativeConfigurationFile() && !StringUtil.isEmptyOrSpaces(configurationFilePath)) {
      return PathUtil.getParentPath(configurationFilePath);
    }

    PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        String directoryPath = testRunnerSettings.getDirectoryPath();
        // Example: directory "/app/tests/Unit" gives working directory "/app/tests/Unit".
        if (!StringUtil.isEmptyOrSpaces(directoryPath)) {
          // If PHPUnit is run for directory and no configuration was specified, PHPUnit process working directory is the specified
          // directory
          return directoryPath;
        }
        break;
      case Class:
      case Method:
        // Class and Method share this branch. Example: file "/app/tests/UserTest.php" gives
        // "/app/tests".
        String filePath = testRunnerSettings.getFilePath();
        if (!StringUtil.isEmptyOrSpaces(filePath)) {
          // If PHPUnit is run for class file and no configuration was specified, PHPUnit process working directory must be file parent
          // directory
          return PathUtil.getParentPath(filePath);
        }
        break;
    }

    return null;
  }

  /**
   * Convenience overload for callers that only add environment variables; the argument list is
   * empty.
   */
  public PhpCommandLineCommand createCommandLine(@NotNull Map<String, String> envParameters) throws ExecutionException {
    return createCommandLine(envParameters, Collections.emptyList());
  }

  /**
   * Convenience overload for callers that only add test runner arguments; no extra environment
   * variables are set.
   */
  public PhpCommandLineCommand createCommandLine(@NotNull List<String> arguments) throws ExecutionException {
    return createCommandLine(Collections.emptyMap(), arguments);
  }

  public PhpCommandLineCommand createCommandLine(@NotNull Map<String, String> envParameters,
                                                 @NotNull List<String> arguments) throws ExecutionException {
    // Steps: PHP command for the project, the helper script as the script, then the saved command
    // line settings with the computed working directory, then the caller's environment variables,
    // and last the test runner arguments built from the settings plus the extra arguments.
    Project project = getProject();
    PhpCommandLineCommand phpCommandLine = PhpCommandLineCommand.create(project);
    VirtualFile phpUnitFile = PhpUnitExecutionUtil.getPhpUnitHelperScriptFile();
    // The helper script's virtual file path is converted to a local file system path before it is
    // given to PHP.
    phpCommandLine.setScript(PathUtil.getLocalPath(phpUnitFile.getPath()));
    Settings settings = getSettings();
    phpCommandLine.importCommandLineSettings(settings.getCommandLineSettings(), getWorkingDirectory(settings));
    phpCommandLine.addEnvs(envParameters);
    phpCommandLine.addArguments(
      PhpUnitExecutionUtil.getPhpUnitTestRunnerArguments(project, settings.getTestRunnerSettings(), arguments));
    return phpCommandLine;
  }
}
