/*
 * Runs PHPUnit tests as a local PHP process and checks both its own settings and the project-wide
 * PHPUnit settings first. Settings holds the test-runner and command-line settings, and their path
 * fields are converted by PhpConfigurationUtil around persistence. getState runs
 * checkConfiguration, then returns a state whose execute starts the command built by
 * createCommandLine and shows its output in a test console. createCommandLine adds, in order, the
 * helper script, working directory, loader environment variables, caller environment and runner
 * arguments.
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

public class PhpUnitLocalRunConfiguration extends PhpRunConfiguration<PhpUnitLocalRunConfiguration.Settings> implements LocatableConfiguration {

  /**
   * Persisted through XML binding; surroundWithTag = false on each getter writes the nested
   * settings' properties straight into the configuration element rather than under a wrapper tag.
   * Both fields start as fresh instances, so a new Settings never returns null, and the setters
   * require non-null values.
   */
  public static class Settings {
    private PhpUnitTestRunnerSettings myTestRunnerSettings = new PhpUnitTestRunnerSettings();

    @Property(surroundWithTag = false)
    @NotNull
    public PhpUnitTestRunnerSettings getTestRunnerSettings() {
      return myTestRunnerSettings;
    }

    public void setTestRunnerSettings(@NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
      myTestRunnerSettings = testRunnerSettings;
    }

    private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();

    @Property(surroundWithTag = false)
    @NotNull
    public PhpCommandLineSettings getCommandLineSettings() {
      return myCommandLineSettings;
    }

    public void setCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) {
      myCommandLineSettings = commandLineSettings;
    }
  }

  protected PhpUnitLocalRunConfiguration(final Project project, final ConfigurationFactory factory, final String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected Settings createSettings() {
    return new Settings();
  }

  /**
   * Converts the directory, file and configuration file paths in place after loading; class and
   * method names are left alone. It must stay the inverse of fixSettingsBeforeSerialization, or a
   * save-and-load round trip changes the stored paths.
   */
  @Override
  protected void fixSettingsAfterDeserialization(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  /**
   * Applies serializePath to the same three path fields that fixSettingsAfterDeserialization
   * restores, mutating the given settings before they are written.
   */
  @Override
  protected void fixSettingsBeforeSerialization(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  /**
   * Builds the command with no extra environment variables and no extra arguments.
   * createCommandLine runs before checkConfiguration, so any ExecutionException from building the
   * command is reported ahead of validation errors.
   */
  @Override
  public RunProfileState getState(@NotNull final Executor executor, @NotNull final ExecutionEnvironment env) throws ExecutionException {
    return getState(env, createCommandLine(Collections.emptyMap()));
  }

  /**
   * Lets callers pass a command built with their own environment or arguments; validation still
   * runs against this configuration's settings.
   */
  public RunProfileState getState(@NotNull final ExecutionEnvironment env, @NotNull final PhpCommandLineCommand command)
    throws ExecutionException {

    // A warning does not stop the run; any other configuration exception becomes an
    // ExecutionException that keeps only its message.
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning e) {
      // continue
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }

    // The command is only turned into a process when startProcess is called by execute, not when
    // this state is created.
    return new CommandLineState(env) {
      @Override
      @NotNull
      protected OSProcessHandler startProcess() throws ExecutionException {
        GeneralCommandLine commandLine = command.createGeneralCommandLine();

        // Process output is decoded with the project's default encoding from
        // EncodingProjectManager rather than the handler's own default.
        OSProcessHandler processHandler = new OSProcessHandler(commandLine.createProcess(), commandLine.getCommandLineString()) {
          @Override
          public Charset getCharset() {
            return EncodingProjectManager.getInstance(getProject()).getDefaultCharset();
          }
        };
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        // Reports the process's termination in its output once it ends, tied to this project.
        ProcessTerminatedListener.attach(processHandler, getProject());

        return processHandler;
      }

      @Override
      public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        final ProcessHandler processHandler = startProcess();
        TestLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(getProject());
        ConsoleView consoleView = PhpUnitExecutionUtil.createConsole(getProject(), processHandler, env, executor, locationProvider);
        PhpExecutionUtil.addMessageFilters(getProject(), consoleView);
        return new DefaultExecutionResult(consoleView, processHandler);
      }
    };
  }

  /**
   * Checks run in a fixed order and the first failure throws, so only one problem is reported at a
   * time: scope-specific targets, configuration file, bootstrap file, loader path, command-line
   * settings, then the interpreter. Errors about project-level values also carry
   * PhpUnitConfigurable.createFix(project).
   */
  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    Project project = getProject();
    Settings settings = getSettings();
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    PhpUnitConfiguration.State phpUnitConfiguration = PhpUnitConfiguration.getInstance(project).getState();
    // Requires the project-wide PHPUnit state to exist; it is read in the XML case and in the
    // checks after the switch.
    assert phpUnitConfiguration != null;

    switch (testRunnerSettings.getScope()) {
      case Directory:
        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid", "directory"));
        }
        break;

      // Class scope needs the file to resolve to a PSI file; getAndCheckClass is called only for
      // its checks, and its returned class is not used here.
      case Class: {
        PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (file == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "file"));
        }
        PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), file, project);
        break;
      }

      // Method scope resolves the class the same way and then checks the method name against that
      // class.
      case Method: {
        PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (file == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "file"));
        }
        PhpClass clazz = PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), file, project);
        PhpUnitUtil.getAndCheckMethod(testRunnerSettings.getMethodName(), clazz);
        break;
      }

      // XML scope needs some configuration file: if this configuration does not name its own, the
      // project setting must enable one. For example, alternative file off and project
      // configuration file off gives an error here; whether the paths are valid is checked after
      // the switch.
      case XML:
        if (!testRunnerSettings.isUseAlternativeConfigurationFile()) {
          if (!phpUnitConfiguration.isUseConfigurationFile()) {
            throw new RuntimeConfigurationError(
              PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "configuration file"),
              PhpUnitConfigurable.createFix(project));
          }
        }
        break;
    }

    // Runs for every scope. When this configuration uses its own file, only that path is checked
    // and the project-wide path is not looked at.
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      if (!PhpRunUtil.isValidFilePath(testRunnerSettings.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "configuration file"));
      }
    }
    else if (phpUnitConfiguration.isUseConfigurationFile()) {
      if (!PhpRunUtil.isValidFilePath(phpUnitConfiguration.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "configuration file"),
          PhpUnitConfigurable.createFix(project));
      }
    }
    if (phpUnitConfiguration.isUseBootstrapFile()) {
      if (!PhpRunUtil.isValidFilePath(phpUnitConfiguration.getBootstrapFilePath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "bootstrap file"),
          PhpUnitConfigurable.createFix(project));
      }
    }
    // Only one of the loader checks can apply, since the load method is a single value; other load
    // methods need no path.
    if (phpUnitConfiguration.getLoadMethod() == PhpUnitConfiguration.State.LoadMethod.CUSTOM_LOADER) {
      if (!PhpRunUtil.isValidFilePath(phpUnitConfiguration.getCustomLoaderPath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "custom loader"),
          PhpUnitConfigurable.createFix(project));
      }
    }
    if (phpUnitConfiguration.getLoadMethod() == PhpUnitConfiguration.State.LoadMethod.PHPUNIT_PHAR) {
      if (!PhpRunUtil.isValidFilePath(phpUnitConfiguration.getPhpUnitPharPath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "phpunit.phar"),
          PhpUnitConfigurable.createFix(project));
      }
    }

    // Command-line settings and the PHP interpreter are checked last, after all PHPUnit-specific
    // values.
    PhpRunUtil.checkCommandLineSettings(getSettings().getCommandLineSettings());
    PhpRunUtil.checkPhpInterpreter(getProject());
  }

  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpUnitRunConfigurationEditor(getProject());
  }

  @Override
  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  /**
   * Builds the name from the scope's target. For example, Directory scope with "/p/tests/unit"
   * gives "unit", and Method scope joins the short class name and the method name with a dot. Null
   * values are turned into empty strings first. XML scope names from the configuration file path
   * even when that file is not in use.
   */
  @Override
  public String suggestedName() {
    PhpUnitTestRunnerSettings testRunnerSettings = getSettings().getTestRunnerSettings();

    PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));

      case Class:
        return PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName()));

      case Method: {
        StringBuilder builder = new StringBuilder();
        builder.append(PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName())));
        builder.append(".");
        builder.append(StringUtil.notNullize(testRunnerSettings.getMethodName()));
        return builder.toString();
      }

      case XML:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getConfigurationFilePath()));
    }

    // Reached only for a scope outside the four handled cases; with assertions disabled the method
    // returns null.
    assert false : "Unknown scope: " + scope;
    return null;
  }

  /**
   * The working directory is derived from the settings. A non-blank configuration file path in use
   * takes priority over every scope. Returns null when nothing usable is set.
   */
  @Nullable
  private static String getWorkingDirectory(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

    String configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    // For example, "/p/phpunit.xml" in use gives "/p". isEmptyOrSpaces also treats a null path as
    // blank, so a blank path falls through to the scope rules.
    if (testRunnerSettings.isUseAlternativeConfigurationFile() && !StringUtil.isEmptyOrSpaces(configurationFilePath)) {
      return PathUtil.getParentPath(configurationFilePath);
    }

    PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    // XML scope has no case, so without a usable alternative configuration file it ends with null,
    // as does a blank directory or file path.
    switch (scope) {
      case Directory: {
        String directoryPath = testRunnerSettings.getDirectoryPath();
        if (!StringUtil.isEmptyOrSpaces(directoryPath)) {
          // This returns the test directory itself. For example, "/p/tests/unit" gives
          // "/p/tests/unit".
          return directoryPath;
        }
        break;
      }

      case Class:
      case Method: {
        String filePath = testRunnerSettings.getFilePath();
        if (!StringUtil.isEmptyOrSpaces(filePath)) {
          // For example, "/p/tests/FooTest.php" gives "/p/tests".
          return PathUtil.getParentPath(filePath);
        }
        break;
      }
    }

    return null;
  }

  /**
   * Each public overload fills the parameter it does not take with an empty collection.
   */
  public final PhpCommandLineCommand createCommandLine(@NotNull Map<String, String> envParameters) throws ExecutionException {
    return createCommandLine(envParameters, Collections.emptyList());
  }

  public final PhpCommandLineCommand createCommandLine(@NotNull List<String> arguments) throws ExecutionException {
    return createCommandLine(Collections.emptyMap(), arguments);
  }

  /**
   * Steps run in a fixed order: helper script, command-line settings with the derived working
   * directory, loader environment, the caller's environment, then the runner arguments.
   */
  private PhpCommandLineCommand createCommandLine(@NotNull Map<String, String> envParameters,
                                                  @NotNull List<String> arguments) throws ExecutionException {
    Project project = getProject();
    PhpCommandLineCommand phpCommandLine = PhpCommandLineCommand.create(project);

    VirtualFile phpUnitFile = PhpUnitExecutionUtil.getPhpUnitHelperScriptFile();
    // The helper script's virtual-file path is converted with PathUtil.getLocalPath before it
    // becomes the PHP script to run.
    phpCommandLine.setScript(PathUtil.getLocalPath(phpUnitFile.getPath()));

    Settings settings = getSettings();
    phpCommandLine.importCommandLineSettings(settings.getCommandLineSettings(), getWorkingDirectory(settings));

    PhpUnitConfiguration.State phpUnitConfiguration = PhpUnitConfiguration.getInstance(project).getState();
    assert phpUnitConfiguration != null;
    // The loader path chosen in the project settings reaches the process only through these
    // environment variables; any other load method adds none.
    switch (phpUnitConfiguration.getLoadMethod()) {
      case CUSTOM_LOADER:
        phpCommandLine.addEnv("IDE_PHPUNIT_CUSTOM_LOADER", phpUnitConfiguration.getCustomLoaderPath());
        break;
      case PHPUNIT_PHAR:
        phpCommandLine.addEnv("IDE_PHPUNIT_PHPUNIT_PHAR", phpUnitConfiguration.getPhpUnitPharPath());
        break;
      default:
        break;
    }

    phpCommandLine.addEnvs(envParameters);

    // Runner arguments come from the test-runner settings combined with the caller's extra
    // arguments, and are added after all environment variables.
    phpCommandLine.addArguments(
      PhpUnitExecutionUtil.getPhpUnitTestRunnerArguments(project, settings.getTestRunnerSettings(), arguments));

    return phpCommandLine;
  }
}
