/*
 * Defines a PHPUnit run configuration that validates its settings, builds a PHP command line and
 * starts it with a test console attached. getState runs checkConfiguration first and then returns
 * a CommandLineState that starts the process from a PhpCommandSettings produced by createCommand.
 * createCommand chooses between the PHPUnit executable and a helper script based on the detected
 * version, then adds the working directory, loader environment variables, caller variables and
 * test-runner arguments. Per-interpreter PHPUnit settings are looked up by a name built in
 * getCurrentPhpUnitSettings. The three test-runner paths are converted on save and load, and are
 * exposed through getPathsToUpdate.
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
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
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

public class PhpUnitLocalRunConfiguration extends PhpRefactoringListenerRunConfiguration<PhpUnitRunConfigurationSettings>
    implements LocatableConfiguration {
  /**
   * Appended as the very last argument, and only when the detected version reports
   * isAfterPrinterChange. That is the same case in which the PHPUnit executable itself is set as
   * the script instead of the helper script.
   */
  private static final String PHPSTORM_PRINTER_OPTION = "--teamcity";

  protected PhpUnitLocalRunConfiguration(Project project, ConfigurationFactory configurationFactory, String name) {
    super(project, configurationFactory, name);
  }

  @NotNull
  @Override
  protected PhpUnitRunConfigurationSettings createSettings() {
    return new PhpUnitRunConfigurationSettings();
  }

  /**
   * Runs deserializePath on the directory, file and configuration file paths after loading. It
   * must stay symmetric with fixSettingsBeforeSerialization: a path converted on one side but not
   * the other would not round-trip.
   */
  @Override
  protected void fixSettingsAfterDeserialization(@NotNull PhpUnitRunConfigurationSettings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  /**
   * Applies serializePath to the same three test-runner paths that fixSettingsAfterDeserialization
   * converts back, so any new path setting needs handling in both hooks.
   */
  @Override
  protected void fixSettingsBeforeSerialization(@NotNull PhpUnitRunConfigurationSettings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  /**
   * Passes the project's configured interpreter name, no extra environment variables and no
   * debugger options. The name only selects the PHPUnit settings entry; the interpreter that
   * actually runs always comes from the project facade inside createCommand.
   */
  @Override
  public RunProfileState getState(@NotNull final Executor executor,
                                  @NotNull ExecutionEnvironment env) throws ExecutionException {
    String interpreterName = PhpProjectConfigurationFacade.getInstance(getProject()).getProjectConfiguration().getInterpreterName();
    return getState(env, createCommand(interpreterName, Collections.emptyMap(), false));
  }

  /**
   * Validation happens here, before any process exists. Warnings are swallowed, so a configuration
   * with only warnings still launches, while any other RuntimeConfigurationException becomes an
   * ExecutionException.
   */
  public RunProfileState getState(@NotNull ExecutionEnvironment env,
                                  @NotNull PhpCommandSettings command) throws ExecutionException {
    try {
      // this will check all the run configuration settings, including PHP interpreter, command line settings and all phpunit settings
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning ignored) {
    }
    catch (RuntimeConfigurationException e) {
      // For a run configuration named Tests, a message X becomes "X for Tests run-configuration".
      throw new ExecutionException(e.getMessage() + " for " + getName() + " run-configuration");
    }

    // The state captures the given command, so callers that build their own command (for example
    // with debugger options or extra arguments) get the same process startup and console wiring.
    return new CommandLineState(env) {
      @NotNull
      @Override
      protected ProcessHandler startProcess() throws ExecutionException {
        ProcessHandler processHandler = createProcessHandler(getProject(), command);
        // The debug dumper and termination listener are attached before the handler is returned,
        // so they observe the process from its start.
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        ProcessTerminatedListener.attach(processHandler, getProject());
        return processHandler;
      }

      @NotNull
      @Override
      public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        ProcessHandler processHandler = startProcess();
        // One path mapper, taken from the command's path processor, feeds both the test console's
        // location provider and the message filters, so both resolve reported paths the same way.
        PhpPathMapper pathMapper = command.getPathProcessor().createPathMapper(getProject());
        PhpUnitQualifiedNameLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(pathMapper);
        ConsoleView console = PhpUnitExecutionUtil.createConsole(getProject(), processHandler, env, locationProvider);
        PhpExecutionUtil.addMessageFilters(getProject(), console, locationProvider.getPathMapper());
        return new DefaultExecutionResult(console, processHandler);
      }
    };
  }

  @SuppressWarnings("fallthrough")
  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    Project project = getProject();
    PhpUnitRunConfigurationSettings settings = (PhpUnitRunConfigurationSettings)getSettings();
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

    // check phpunit settings
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (interpreter == null) {
      throw new RuntimeConfigurationError(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
    }
    // May be null when no settings entry matches the interpreter; the XML branch and the local
    // settings block both handle that case.
    PhpUnitSettings phpUnitConfiguration = getCurrentPhpUnitSettings(project, interpreter.getName(), interpreter.isRemote());

    // test runner settings
    PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        // Directory scope only requires that the directory path resolves; its contents are not
        // inspected.
        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory"));
        }
        break;
      case Class:
      case Method:
        PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (file == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "File"));
        }

        // While the IDE is in dumb mode, the class and method lookups are skipped, so for Class
        // and Method scopes only the file is validated until indexing ends.
        if (!DumbService.getInstance(project).isDumb()) {
          // The class returned here is the one the method name is checked against for Method
          // scope.
          PhpClass clazz = PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), file, project);
          if (scope == PhpUnitTestRunnerSettings.Scope.Method) {
            PhpUnitUtil.getAndCheckMethod(testRunnerSettings.getMethodName(), clazz);
          }
        }
        break;
      case XML:
        // XML scope needs some configuration file: either the run configuration's alternative one
        // or the PHPUnit settings' "use configuration file" option. A null settings entry counts
        // as having none, and the error carries a fix from PhpUnitConfigurable.
        if (!testRunnerSettings.isUseAlternativeConfigurationFile() &&
            (phpUnitConfiguration == null || !phpUnitConfiguration.isUseConfigurationFile())) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Configuration file"),
            PhpUnitConfigurable.createFix(project));
        }
    }

    // Holds for every scope, not only XML: turning on the alternative configuration file with an
    // invalid path is an error even for a Directory run.
    if (testRunnerSettings.isUseAlternativeConfigurationFile() &&
        !PhpRunUtil.isValidFilePath(testRunnerSettings.getConfigurationFilePath())) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Configuration file"));
    }

    // phpunit settings
    if (!interpreter.isRemote() && phpUnitConfiguration != null) {
      if (phpUnitConfiguration.isUseConfigurationFile() &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Configuration file"),
          PhpUnitConfigurable.createFix(project));
      }

      if (phpUnitConfiguration.isUseBootstrapFile() &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getBootstrapFilePath())) {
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

    // command line settings
    PhpRunUtil.checkCommandLineSettings(((PhpUnitRunConfigurationSettings)getSettings()).getCommandLineSettings());

    PhpRunUtil.checkPhpInterpreter(getProject());
  }

  @Nullable
  private static PhpUnitSettings getCurrentPhpUnitSettings(@NotNull Project project, @Nullable String interpreterName, boolean isRemote) {
    // A remote interpreter named php8 gives the name "Interpreter: php8". A remote one with a null
    // or empty name gives a null name, and any local interpreter gives "Local".
    String name = isRemote ? (StringUtil.isEmpty(interpreterName) ? null : "Interpreter: " + interpreterName) : "Local";
    return PhpUnitSettingsManager.getInstance(project).getSettingsByName(name);
  }

  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpUnitRunConfigurationEditor(getProject());
  }

  @Override
  public boolean isGeneratedName() {
    // Delegates the decision to PhpRunUtil; suggestedName below supplies the name it is compared
    // with.
    return PhpRunUtil.isGeneratedName(this);
  }

  @Override
  public String suggestedName() {
    // For example: Directory /project/tests gives "tests", Class FooTest gives its toShortName
    // form, Method gives that short name plus ".testBar", and XML gives the configuration file
    // name. Null values become empty strings, so a Method run with nothing set still yields the
    // "." separator.
    PhpUnitTestRunnerSettings testRunnerSettings = ((PhpUnitRunConfigurationSettings)getSettings()).getTestRunnerSettings();
    PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));
      case Class:
        return PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName()));
      case Method:
        String shortName = PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName()));
        return shortName + "." + StringUtil.notNullize(testRunnerSettings.getMethodName());
      case XML:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getConfigurationFilePath()));
      default:
        assert false: "Unknown scope: " + scope;
        return null;
    }
  }

  /**
   * Returns null when nothing applies, for example XML scope without an alternative file or blank
   * paths. That null is passed straight to importCommandLineSettings. With the alternative file
   * /p/conf/phpunit.xml, the result is /p/conf whatever the scope.
   */
  @Nullable
  private static String getWorkingDirectory(@NotNull PhpUnitRunConfigurationSettings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

    // if we have a configuration file, use its parent folder as working directory
    String configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    // A configuration file path takes precedence over the scope while the alternative configuration
    // file option is on. Its parent folder becomes the working directory.
    if (testRunnerSettings.isUseAlternativeConfigurationFile() && !StringUtil.isEmptyOrSpaces(configurationFilePath)) {
      return PathUtil.getParentPath(configurationFilePath);
    }

    PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      // Note that the directory itself is used; for example, /project/tests gives /project/tests.
      case Directory:
        // if we run all tests in directory, use the directory as working dir
        String directoryPath = testRunnerSettings.getDirectoryPath();
        if (!StringUtil.isEmptyOrSpaces(directoryPath)) {
          return directoryPath;
        }
        break;
      case Class:
      case Method:
        // if we run a test or a test method, use file's parent folder as working directory
        String filePath = testRunnerSettings.getFilePath();
        if (!StringUtil.isEmptyOrSpaces(filePath)) {
          return PathUtil.getParentPath(filePath);
        }
        break;
    }
    return null;
  }

  /**
   * Adds environment variables with an empty argument list; the other overload does the reverse.
   * Both end in the private createCommand.
   */
  public final PhpCommandSettings createCommand(@Nullable String interpreterName,
                                                @NotNull Map<String, String> envParameters,
                                                boolean withDebuggerOptions) throws ExecutionException {
    return createCommand(interpreterName, envParameters, new SmartList<>(), withDebuggerOptions);
  }

  public final PhpCommandSettings createCommand(@Nullable String interpreterName,
                                                @NotNull List<String> arguments,
                                                boolean withDebuggerOptions) throws ExecutionException {
    return createCommand(interpreterName, Collections.emptyMap(), arguments, withDebuggerOptions);
  }

  /**
   * Builds the command in a fixed order: interpreter, base command, version detection, script
   * choice, command-line settings, loader variables, caller variables, test-runner arguments, and
   * the printer option last.
   */
  private PhpCommandSettings createCommand(@Nullable String interpreterName,
                                           @NotNull Map<String, String> envParameters,
                                           @NotNull List<String> arguments,
                                           boolean withDebuggerOptions) throws ExecutionException {
    Project project = getProject();
    // The interpreter always comes from the project, while interpreterName only picks the PHPUnit
    // settings entry. A caller passing another name therefore runs the project interpreter with
    // that entry's settings.
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
    }
    PhpCommandSettings command = PhpCommandSettingsBuilder.create(project, interpreter, withDebuggerOptions);

    // Remoteness is read from the built command, not from the interpreterName argument.
    PhpUnitSettings phpUnitSettings = getCurrentPhpUnitSettings(project, interpreterName, command.isRemote());
    String executable = pathToExecutable(phpUnitSettings);
    PhpUnitVersion version = PhpUnitVersionDetector.getInstance().getVersion(project, interpreter, executable);
    // If the version cannot be detected, it is treated as old and the helper script path is used.
    boolean isNewPhpUnit = version != null && version.isAfterPrinterChange();
    if (isNewPhpUnit) {
      assert executable != null;
      command.setScript(executable, false);
    }
    else {
      command.setScript(getPathToScript(command), false);
    }

    PhpUnitRunConfigurationSettings settings = (PhpUnitRunConfigurationSettings) getSettings();

    // command line settings
    command.importCommandLineSettings(settings.getCommandLineSettings(), getWorkingDirectory(settings));

    // phpunit settings
    if (phpUnitSettings != null) {
      // The version string is forwarded only when detected; fillPhpUnitConfigurationSettings uses
      // it only for the PHAR load method.
      fillPhpUnitConfigurationSettings(project, phpUnitSettings, command, version == null ? null : version.getVersion());
    }

    // environment parameters
    command.addEnvs(envParameters);

    // Scope-specific test-runner options and the caller's argument list are added here, before the
    // printer option.
    PhpUnitExecutionUtil.fillPhpUnitTestRunnerArguments(project, settings.getTestRunnerSettings(), arguments, command, phpUnitSettings);
    if (isNewPhpUnit) {
      command.addArgument(PHPSTORM_PRINTER_OPTION);
    }

    return command;
  }

  @Nullable
  private static String pathToExecutable(@Nullable PhpUnitSettings settings) {
    // Only PHAR and custom-loader settings can yield an executable. INCLUDE_PATH, null settings,
    // an empty loader path or no binary found all give null, which makes createCommand fall back
    // to the helper script.
    if (settings != null) {
      if (settings.getLoadMethod() == PhpUnitSettings.LoadMethod.PHPUNIT_PHAR) {
        return settings.getPhpUnitPharPath();
      }
      else if (settings.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER) {
        String loader = settings.getCustomLoaderPath();
        if (StringUtil.isNotEmpty(loader)) {
          // For the loader /p/vendor/autoload.php, it tries /p/vendor/phpunit/phpunit/phpunit
          // first, then /p/vendor/bin/phpunit.
          String directory = PathUtil.getParentPath(loader);
          VirtualFile binary = PhpRunUtil.findFile(FileUtil.join(directory, "phpunit", "phpunit", "phpunit"));
          if (binary == null) {
            binary = PhpRunUtil.findFile(FileUtil.join(directory, "bin", "phpunit"));
          }
          return binary == null ? null : binary.getPath();
        }
      }
    }
    return null;
  }

  private static void fillPhpUnitConfigurationSettings(@NotNull Project project, @NotNull PhpUnitSettings phpUnitConfiguration,
                                                       @NotNull PhpCommandSettings command, @Nullable String version)
    throws ExecutionException {
    // Passes the loader choice to the launched process through environment variables; load methods
    // without a case add nothing.
    switch (phpUnitConfiguration.getLoadMethod()) {
      case INCLUDE_PATH:
        // Joined with the platform path separator, so the entries /a and /b give "/a:/b" on Unix
        // and "/a;/b" on Windows. An empty include path adds no variable.
        String includePath = StringUtil.join(PhpProjectConfigurationFacade.getInstance(project).getIncludePath(), File.pathSeparator);
        if (StringUtil.isNotEmpty(includePath)) {
          command.addEnv("IDE_PHPUNIT_PHPUNIT_INCLUDE", includePath);
        }
        break;
      case CUSTOM_LOADER:
        // A null loader path is sent as an empty string rather than being omitted.
        command.addEnv("IDE_PHPUNIT_CUSTOM_LOADER", StringUtil.notNullize(phpUnitConfiguration.getCustomLoaderPath()));
        break;
      case PHPUNIT_PHAR:
        String pathToPhar = StringUtil.notNullize(phpUnitConfiguration.getPhpUnitPharPath());
        command.addEnv("IDE_PHPUNIT_PHPUNIT_PHAR", pathToPhar);
        if (StringUtil.isNotEmpty(version)) {
          command.addEnv("IDE_PHPUNIT_VERSION", version);
        }
        break;
      default:
    }
  }

  private static String getPathToScript(@NotNull PhpCommandSettings command) throws ExecutionException {
    // Used only when the detected PHPUnit is old or undetected.
    if (command.isRemote()) {
      PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
      // Without the remote interpreter manager, a remote command cannot find its helper path, so
      // execution stops with this message.
      if (remoteInterpreterManager == null) {
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
      PhpSdkAdditionalData data = command.getAdditionalData();
      assert data != null;
      // Joins the remote helpers path and phpunit.php with "/" and converts the result to forward
      // slashes.
      return FileUtil.toSystemIndependentName(remoteInterpreterManager.getPathToHelpers(data) + "/" + "phpunit.php");
    }
    else {
      // Local runs use the helper script file's local path.
      return PhpUnitExecutionUtil.getPhpUnitHelperScriptFile().getPath();
    }
  }

  @NotNull
  @Override
  protected List<PhpRefValue<String>> getPathsToUpdate() {
    // Extends the superclass's list in place with accessors for the directory, file and
    // configuration file paths. Each getter and setter re-reads getSettings on every call, so it
    // acts on the current settings object rather than a snapshot.
    List<PhpRefValue<String>> toUpdate = super.getPathsToUpdate();

    toUpdate.add(new PhpRefValue<String>() {
      @Nullable
      @Override
      public String getValue() {
        return ((PhpUnitRunConfigurationSettings)getSettings()).getTestRunnerSettings().getDirectoryPath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        ((PhpUnitRunConfigurationSettings)getSettings()).getTestRunnerSettings().setDirectoryPath(newValue);
      }
    });

    toUpdate.add(new PhpRefValue<String>() {
      @Nullable
      @Override
      public String getValue() {
        return ((PhpUnitRunConfigurationSettings)getSettings()).getTestRunnerSettings().getFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        ((PhpUnitRunConfigurationSettings)getSettings()).getTestRunnerSettings().setFilePath(newValue);
      }
    });

    toUpdate.add(new PhpRefValue<String>() {
      @Nullable
      @Override
      public String getValue() {
        return ((PhpUnitRunConfigurationSettings)getSettings()).getTestRunnerSettings().getConfigurationFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        ((PhpUnitRunConfigurationSettings)getSettings()).getTestRunnerSettings().setConfigurationFilePath(newValue);
      }
    });

    return toUpdate;
  }
}
