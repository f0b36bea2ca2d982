/*
 * Defines a PHPUnit run configuration that checks its settings, builds a PHP command line and
 * starts it with a test console attached. The command runs a PHPUnit helper script, which is a
 * local file or sits under the remote interpreter's helpers path. Loader choices from the
 * project's PHPUnit settings become environment variables, and the working directory comes from
 * the test scope. The nested Settings object is the persisted state, and its stored paths pass
 * through the serialization hooks. When run from the IDE, getState builds the command first and
 * validates afterwards, inside the two-argument getState.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.xmlb.annotations.Property;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.util.PhpConfigurationUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs PHPUnit for the directory, file, class, method or XML configuration held in Settings, using
 * the project's current interpreter.
 */
public class PhpUnitLocalRunConfiguration
  extends PhpRunConfiguration<PhpUnitLocalRunConfiguration.Settings>
  implements LocatableConfiguration
{
  protected PhpUnitLocalRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected Settings createSettings() {
    return new Settings();
  }

  /**
   * Each of the three stored paths goes through PhpConfigurationUtil.deserializePath after
   * loading. It mirrors fixSettingsBeforeSerialization, so any path field added to one hook should
   * be added to the other, or it is saved in one form and read back in another.
   */
  @Override
  protected void fixSettingsAfterDeserialization(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  @Override
  protected void fixSettingsBeforeSerialization(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    // Only the interpreter name is passed on, and no extra environment variables; createCommand
    // uses the name to pick the PHPUnit settings entry.
    String interpreterName = PhpProjectConfigurationFacade.getInstance(getProject()).getProjectConfiguration().getInterpreterName();
    return getState(env, createCommand(interpreterName, Collections.<String, String>emptyMap()));
  }

  public RunProfileState getState(@NotNull final ExecutionEnvironment env, @NotNull final PhpCommandSettings command)
    throws ExecutionException {
    // Warnings are swallowed so the run still starts. Errors become an ExecutionException naming
    // the configuration: message "X" and name "MyTest" give "X for MyTest run-configuration".
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning ignored) {
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage() + " for " + getName() + " run-configuration");
    }

    // The command is captured from the parameter, so every start of this state reuses the same
    // PhpCommandSettings.
    return new CommandLineState(env) {
      @NotNull
      @Override
      protected ProcessHandler startProcess() throws ExecutionException {
        ProcessHandler processHandler = createProcessHandler(getProject(), command);
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        // The listener reports the process exit for the project once the process ends.
        ProcessTerminatedListener.attach(processHandler, getProject());
        return processHandler;
      }

      @NotNull
      @Override
      public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        // Overrides the default execute so the console gets a test-aware view. Reported test
        // locations are mapped back to project files through the command's path mapper, and the
        // message filters use the same mapper so links in the output resolve the same way.
        ProcessHandler processHandler = startProcess();
        PhpPathMapper pathMapper = command.getPathProcessor().createPathMapper(getProject());
        PhpUnitQualifiedNameLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(pathMapper);
        ConsoleView consoleView = PhpUnitExecutionUtil.createConsole(getProject(), processHandler, env, locationProvider);
        PhpExecutionUtil.addMessageFilters(getProject(), consoleView, locationProvider.getPathMapper());
        return new DefaultExecutionResult(consoleView, processHandler);
      }
    };
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    // Checks run in a fixed order, and the first failure is thrown, so a missing interpreter hides
    // every later problem.
    Project project = getProject();
    Settings settings = getSettings();
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    // The interpreter is required before anything else, because its name and remote flag select
    // the PHPUnit settings entry below.
    if (interpreter == null) {
      throw new RuntimeConfigurationError(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
    }
    // May be null when no entry exists for this interpreter; the XML branch treats null as "no
    // configuration file".
    PhpUnitSettings phpUnitConfiguration =
      getCurrentPhpUnitSettings(project, interpreter.getName(), interpreter.isRemote());

    switch (testRunnerSettings.getScope()) {
      case Directory:
        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory"));
        }
        break;
      case Class:
      case Method:
        final String fileName = "File";
        PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (file == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", fileName));
        }
        else if (!DumbService.getInstance(project).isDumb()) {
          PhpClass clazz = PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), file, project);
          if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Method) {
            PhpUnitUtil.getAndCheckMethod(testRunnerSettings.getMethodName(), clazz);
          }
        }
        break;
      case XML:
        // XML scope needs a configuration file from somewhere: either the run configuration's
        // alternative file or a project-level PHPUnit entry that uses one. The error carries a
        // quick fix that opens the PHPUnit settings.
        if (!testRunnerSettings.isUseAlternativeConfigurationFile() &&
            (phpUnitConfiguration == null || !phpUnitConfiguration.isUseConfigurationFile())) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration",
              "Configuration file"),
            PhpUnitConfigurable.createFix(project));
        }
        break;
    }

    // Checked for every scope, not only XML, because getWorkingDirectory and the runner arguments
    // may use this path whatever the scope.
    if (testRunnerSettings.isUseAlternativeConfigurationFile() &&
        !PhpRunUtil.isValidFilePath(testRunnerSettings.getConfigurationFilePath())) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Configuration file"));
    }

    // The project-level file paths are validated only for local interpreters; with a remote
    // interpreter none of these four checks runs.
    if (!interpreter.isRemote() && phpUnitConfiguration != null) {
      if (phpUnitConfiguration.isUseConfigurationFile() &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Configuration file"),
          PhpUnitConfigurable.createFix(project));
      }
      if (phpUnitConfiguration.isUseBootstrapFile() && !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getBootstrapFilePath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Bootstrap file"),
          PhpUnitConfigurable.createFix(project));
      }
      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getCustomLoaderPath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Custom loader"),
          PhpUnitConfigurable.createFix(project));
      }
      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.PHPUNIT_PHAR &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getPhpUnitPharPath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "phpunit.phar"),
          PhpUnitConfigurable.createFix(project));
      }
    }

    // Command-line settings and the interpreter are checked last, after all PHPUnit-specific
    // checks have passed.
    PhpRunUtil.checkCommandLineSettings(getSettings().getCommandLineSettings());
    PhpRunUtil.checkPhpInterpreter(getProject());
  }

  /**
   * Picks the settings key by interpreter kind. Local gives "Local", and remote "php7" gives
   * "Interpreter: php7". A remote interpreter with a null or empty name gives a null key.
   */
  @Nullable
  private static PhpUnitSettings getCurrentPhpUnitSettings(@NotNull Project project,
                                                           @Nullable String interpreterName,
                                                           boolean isRemote) {
    return PhpUnitSettingsManager.getInstance(project)
      .getSettingsByName(isRemote ? StringUtil.isEmpty(interpreterName) ? null : "Interpreter: " + interpreterName : "Local");
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpUnitRunConfigurationEditor(getProject());
  }

  @Override
  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  /**
   * Builds the default name from the scope; null fields count as empty strings. Directory
   * "/p/tests/unit" gives "unit". Method scope gives "<short class name>.<method>", so a missing
   * method name still leaves the trailing dot. With assertions off, an unknown scope returns null.
   */
  @Override
  public String suggestedName() {
    final PhpUnitTestRunnerSettings testRunnerSettings = getSettings().getTestRunnerSettings();
    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));
      case Class:
        return PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName()));
      case Method:
        StringBuilder builder = new StringBuilder();
        builder.append(PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName())));
        builder.append(".");
        builder.append(StringUtil.notNullize(testRunnerSettings.getMethodName()));
        return builder.toString();
      case XML:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getConfigurationFilePath()));
      default:
        assert false : "Unknown scope: " + scope;
        return null;
    }
  }

  /**
   * Returns null when nothing applies: XML scope without an alternative file, or an empty or blank
   * path for the scope. The caller passes that null straight to importCommandLineSettings.
   */
  @Nullable
  private static String getWorkingDirectory(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    String configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    // A configuration file path, when present and in use, wins over the scope and makes its folder
    // the working directory, even if the scope is not XML.
    if (testRunnerSettings.isUseAlternativeConfigurationFile() && !StringUtil.isEmptyOrSpaces(configurationFilePath)) {
      // The parent of the configuration file is used: "/p/conf/phpunit.xml" gives "/p/conf".
      return PathUtil.getParentPath(configurationFilePath);
    }

    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        final String directoryPath = testRunnerSettings.getDirectoryPath();
        if (!StringUtil.isEmptyOrSpaces(directoryPath)) {
          // For directory scope the working directory is the test directory itself; e.g.
          // "/p/tests/unit" gives "/p/tests/unit".
          return directoryPath;
        }
        break;
      case Class:
      case Method:
        final String filePath = testRunnerSettings.getFilePath();
        if (!StringUtil.isEmptyOrSpaces(filePath)) {
          // Class and method scopes run from the test file's folder: "/p/tests/FooTest.php" gives
          // "/p/tests".
          return PathUtil.getParentPath(filePath);
        }
        break;
    }

    return null;
  }

  /**
   * Supplies a fresh empty argument list, so callers that only add environment variables need not
   * create one.
   */
  public final PhpCommandSettings createCommand(@Nullable String interpreterName,
                                                @NotNull Map<String, String> envParameters) throws ExecutionException {
    return createCommand(interpreterName, envParameters, new SmartList<String>());
  }

  /**
   * Supplies an empty environment map for callers that only pass extra runner arguments.
   */
  public final PhpCommandSettings createCommand(@Nullable String interpreterName,
                                                @NotNull List<String> arguments) throws ExecutionException {
    return createCommand(interpreterName, Collections.<String, String>emptyMap(), arguments);
  }

  private PhpCommandSettings createCommand(@Nullable String interpreterName,
                                           @NotNull Map<String, String> envParameters,
                                           @NotNull List<String> arguments) throws ExecutionException {
    Project project = getProject();
    // The builder fixes whether the command is remote, so it must run first. The script path and
    // the settings lookup below both read command.isRemote().
    PhpCommandSettings command = PhpCommandSettingsBuilder.create(project);
    command.setScript(getPathToScript(command));
    Settings settings = getSettings();
    // Applies the user's command-line settings with the scope-derived working directory.
    command.importCommandLineSettings(settings.getCommandLineSettings(), getWorkingDirectory(settings));

    // The remote flag comes from the built command, while the name comes from the caller.
    PhpUnitSettings phpUnitSettings = getCurrentPhpUnitSettings(project, interpreterName, command.isRemote());
    if (phpUnitSettings != null) {
      // With no matching entry, no loader variables are added, and the runner arguments below
      // receive a null settings object.
      fillPhpUnitConfigurationSettings(project, phpUnitSettings, command);
    }
    // Caller variables are added after the loader variables from the project's PHPUnit settings.
    command.addEnvs(envParameters);

    // Test runner arguments go last, once the script, working directory and environment are in
    // place.
    PhpUnitExecutionUtil.fillPhpUnitTestRunnerArguments(
      project, settings.getTestRunnerSettings(), arguments, command, phpUnitSettings);

    return command;
  }

  private static void fillPhpUnitConfigurationSettings(@NotNull Project project,
                                                       @NotNull PhpUnitSettings phpUnitConfiguration,
                                                       @NotNull PhpCommandSettings command) {
    // Each load method sets at most one variable; any other load method adds none.
    switch (phpUnitConfiguration.getLoadMethod()) {
      case INCLUDE_PATH:
        List<String> classPath = PhpProjectConfigurationFacade.getInstance(project).getIncludePath();
        // Joins include-path entries with the IDE machine's path separator: ["/a", "/b"] on Unix
        // gives "/a:/b". An empty include path sets no variable.
        String classPathValue = StringUtil.join(classPath, File.pathSeparator);
        if (StringUtil.isNotEmpty(classPathValue)) {
          command.addEnv("IDE_PHPUNIT_PHPUNIT_INCLUDE", classPathValue);
        }
        break;
      case CUSTOM_LOADER:
        // notNullize turns a null path into "", so the variable is still set, to an empty value.
        String customLoaderPath = StringUtil.notNullize(phpUnitConfiguration.getCustomLoaderPath());
        command.addEnv("IDE_PHPUNIT_CUSTOM_LOADER", customLoaderPath);
        break;
      case PHPUNIT_PHAR:
        // As with the custom loader, a null phar path is exported as an empty string, not left
        // out.
        String phpUnitPharPath = StringUtil.notNullize(phpUnitConfiguration.getPhpUnitPharPath());
        command.addEnv("IDE_PHPUNIT_PHPUNIT_PHAR", phpUnitPharPath);
        break;
    }
  }

  /**
   * Picks the helper script: for remote commands it lies under the remote helpers directory,
   * otherwise it is the local helper file.
   */
  private static String getPathToScript(@NotNull PhpCommandSettings command) throws ExecutionException {
    if (command.isRemote()) {
      PhpRemoteInterpreterManager remoteManager = PhpRemoteInterpreterManager.getInstance();
      if (remoteManager == null) {
        // The remote manager is null when the remote interpreter support is not available, and
        // remote runs then fail here with this message.
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
      else {
        PhpSdkAdditionalData data = command.getAdditionalData();
        assert data != null;
        // Forward slashes are forced, so helpers "C:\h" give "C:/h/phpunit.php".
        return FileUtil.toSystemIndependentName(remoteManager.getPathToHelpers(data) + "/" + "phpunit.php");
      }
    }

    return PhpUnitExecutionUtil.getPhpUnitHelperScriptFile().getPath();
  }

  /**
   * Persisted state of the configuration: the test target and the generic PHP command-line
   * options, both never null.
   */
  public static class Settings {
    @NotNull
    private PhpUnitTestRunnerSettings myTestRunnerSettings = new PhpUnitTestRunnerSettings();
    @NotNull
    private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();

    /**
     * Written without a wrapping tag, so the test runner fields appear directly inside the
     * configuration element.
     */
    @Property(surroundWithTag = false)
    @NotNull
    public PhpUnitTestRunnerSettings getTestRunnerSettings() {
      return myTestRunnerSettings;
    }

    public void setTestRunnerSettings(@NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
      myTestRunnerSettings = testRunnerSettings;
    }

    /**
     * Also unwrapped, so its fields sit beside the test runner fields in the stored configuration.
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
}
