/*
 * Base run configuration for a PHP test framework: it validates the stored scope settings, builds
 * the interpreter command line and starts the process behind a test-tree console.
 * getState(executor, env) takes the project interpreter and calls createCommand. That method looks
 * up the framework settings for that interpreter, detects or reuses the framework version, lets
 * the handler prepare the command, then adds the working directory, environment and runner
 * arguments. getState(env, command, listener) runs checkConfiguration again and wraps the command
 * in a CommandLineState. Both validation and launch derive the working directory through
 * getWorkingDirectory, and the three scope paths are converted on save and load and exposed for
 * refactoring updates.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.testframework.sm.runner.SMRunnerConsolePropertiesProvider;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.testFramework.PhpTestFrameworksConfigurable;
import com.jetbrains.php.util.PhpConfigurationUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the factory, framework type, validator and handler: the validator returns an
 * error text per scope input, and the handler turns the chosen scope into framework-specific
 * command arguments.
 */
public abstract class PhpTestRunConfiguration extends PhpRefactoringListenerRunConfiguration<PhpTestRunConfigurationSettings>
  implements LocatableConfiguration, SMRunnerConsolePropertiesProvider {

  /**
   * Serves three roles: its display name goes into error messages, its ID keys the console and
   * console properties, and it selects the per-interpreter framework settings.
   */
  private final PhpTestFrameworkType myFrameworkType;
  /**
   * Quick fix that opens this framework's settings, attached to errors about missing or invalid
   * framework settings and handed to the editor.
   */
  private final Runnable myShowSettingsRunnable;
  /**
   * Each validator method returns a message, and an empty or null message counts as valid.
   */
  private final PhpTestRunnerSettingsValidator myValidator;
  private final PhpTestRunConfigurationHandler myHandler;
  /**
   * May be null, in which case createCommand skips version detection and passes a null version to
   * the handler.
   */
  private final PhpTestFrameworkVersionDetector myVersionDetector;

  protected PhpTestRunConfiguration(Project project,
                                    ConfigurationFactory factory,
                                    String name,
                                    @NotNull PhpTestFrameworkType frameworkType,
                                    @NotNull PhpTestRunnerSettingsValidator validator,
                                    @NotNull PhpTestRunConfigurationHandler handler) {
    // Delegates with no version detector, so configurations built this way never detect or cache a
    // framework version.
    this(project, factory, name, frameworkType, validator, handler, null);
  }

  protected PhpTestRunConfiguration(Project project,
                                    ConfigurationFactory factory,
                                    String name,
                                    @NotNull PhpTestFrameworkType frameworkType,
                                    @NotNull PhpTestRunnerSettingsValidator validator,
                                    @NotNull PhpTestRunConfigurationHandler handler,
                                    @Nullable PhpTestFrameworkVersionDetector versionDetector) {
    super(project, factory, name);
    myFrameworkType = frameworkType;
    myValidator = validator;
    myHandler = handler;
    myVersionDetector = versionDetector;
    // Built once per configuration from the project and framework type, so every error and the
    // editor share the same fix.
    myShowSettingsRunnable = PhpTestFrameworksConfigurable.createFix(project, myFrameworkType);
  }

  @NotNull
  public String getFrameworkName() {
    return myFrameworkType.getDisplayName();
  }

  @NotNull
  @Override
  protected PhpTestRunConfigurationSettings createSettings() {
    return new PhpTestRunConfigurationSettings();
  }

  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    // Passes an empty scope map; subclasses can call the overload below with their own entries.
    return getConfigurationEditor(ContainerUtil.newEnumMap(PhpTestRunnerSettings.Scope.class));
  }

  @NotNull
  protected PhpTestRunConfigurationEditor getConfigurationEditor(@NotNull Map<PhpTestRunnerSettings.Scope, String> scopes) {
    return new PhpTestRunConfigurationEditor(getProject(), myShowSettingsRunnable, scopes);
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    // Checks run in a fixed order and the first failure throws: command line settings, framework
    // settings for the interpreter, working directory, scope inputs, configuration file, then
    // framework executable path.
    final Project project = getProject();
    final PhpTestRunConfigurationSettings settings = getSettings();
    PhpRunUtil.checkCommandLineSettings(project, settings.getCommandLineSettings());

    final PhpTestRunnerSettings runnerSettings = settings.getRunnerSettings();
    final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    assert interpreter != null;
    final PhpTestFrameworkConfiguration config = PhpTestFrameworkSettingsManager.getInstance(project)
      .getConfigByInterpreter(myFrameworkType, interpreter);
    // A null config means no settings exist for this framework on the project interpreter; the
    // message names a remote interpreter by name, for example "'Docker' interpreter", and
    // otherwise says "local machine".
    if (config == null) {
      final String interpreterTarget = interpreter.isRemote() ? "'" + interpreter.getName() + "' interpreter" : "local machine";
      final String message = PhpBundle.message("php.test.framework.settings.is.not.provided.or.empty", getFrameworkName(), interpreterTarget);
      throw new RuntimeConfigurationError(message, myShowSettingsRunnable);
    }

    // Uses the same derivation as createCommand, so a directory that passes here is resolved the
    // same way at launch; the resolved directory is also the base the validator checks directories
    // and files against.
    final VirtualFile workingDirectory = PhpRunUtil.findDirectory(getWorkingDirectory(project, settings, config));
    if (workingDirectory == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Working directory"));
    }

    // Type scope needs only a valid type name; the ConfigurationFile case is checked here and
    // again by the general configuration file checks after the switch.
    switch (runnerSettings.getScope()) {
      case Type:
        final String typeError = myValidator.isTypeValid(runnerSettings.getSelectedType());
        if (StringUtil.isNotEmpty(typeError)) {
          throw new RuntimeConfigurationError(typeError);
        }
        break;
      case Directory:
        final String directory = runnerSettings.getDirectoryPath();
        // An empty directory passes only when the validator allows it; a non-empty one is resolved
        // and checked against the working directory.
        if (StringUtil.isEmpty(directory)) {
          if (!myValidator.isEmptyDirectoryValid()) {
            throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory"));
          }
        }
        else {
          final String directoryError = myValidator.isDirectoryValid(PhpRunUtil.findDirectory(directory), workingDirectory);
          if (StringUtil.isNotEmpty(directoryError)) {
            throw new RuntimeConfigurationError(directoryError);
          }
        }
        break;
      case File:
        // The resolved PSI file is passed to the validator along with the working directory, which
        // decides what counts as an acceptable test file.
        final PsiFile file = PhpRunUtil.findPsiFile(project, runnerSettings.getFilePath());
        final String fileError = myValidator.isFileValid(file, workingDirectory);
        if (StringUtil.isNotEmpty(fileError)) {
          throw new RuntimeConfigurationError(fileError);
        }
        break;
      case Method:
        // The file is validated first, so a method error is reported only for a file that already
        // passed.
        final PsiFile methodFile = PhpRunUtil.findPsiFile(project, runnerSettings.getFilePath());
        final String methodFileError = myValidator.isFileValid(methodFile, workingDirectory);
        if (StringUtil.isNotEmpty(methodFileError)) {
          throw new RuntimeConfigurationError(methodFileError);
        }
        final String methodError = myValidator.isMethodValid(methodFile, runnerSettings.getMethodName());
        if (StringUtil.isNotEmpty(methodError)) {
          throw new RuntimeConfigurationError(methodError);
        }
        break;
      case ConfigurationFile:
        // ConfigurationFile scope needs some configuration source: either an alternative file in
        // these run settings or the framework's own configuration file option.
        if (!runnerSettings.isUseAlternativeConfigurationFile() && !config.isUseConfigurationFile()) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Configuration file"), myShowSettingsRunnable);
        }
        break;
      default:
        break;
    }

    // An alternative file is always path-checked, while the framework's configured file is
    // path-checked only for a local interpreter.
    if (runnerSettings.isUseAlternativeConfigurationFile()) {
      if (!PhpRunUtil.isValidFilePath(runnerSettings.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Configuration file"));
      }
    }
    else if (config.isUseConfigurationFile() && !interpreter.isRemote()) {
      if (!PhpRunUtil.isValidFilePath(config.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Configuration file"), myShowSettingsRunnable);
      }
    }

    // Like the configuration file, the executable path is checked only for a local interpreter,
    // and it may name either a file or a directory.
    if (!interpreter.isRemote() && !PhpRunUtil.isValidFileOrDirectoryPath(config.getExecutablePath())) {
      final String pathToFramework = "Path to " + getFrameworkName();
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", pathToFramework), myShowSettingsRunnable);
    }
  }

  @Nullable
  protected String getWorkingDirectory(@NotNull Project project, @NotNull PhpTestRunConfigurationSettings settings, @Nullable PhpTestFrameworkConfiguration config) {
    final PhpCommandLineSettings commandLineSettings = settings.getCommandLineSettings();
    if (StringUtil.isNotEmpty(commandLineSettings.getWorkingDirectory())) {
      return commandLineSettings.getWorkingDirectory();
    }
    final VirtualFile baseFile = getBaseFile(settings, config);
    if (baseFile != null) {
      final ProjectRootManager projectRootManager = ProjectRootManager.getInstance(project);
      final VirtualFile contentRoot = projectRootManager.getFileIndex().getContentRootForFile(baseFile);
      if (contentRoot != null) {
        return contentRoot.getPath();
      }
    }
    return project.getBasePath();
  }

  @Nullable
  private static VirtualFile getBaseFile(@NotNull PhpTestRunConfigurationSettings settings, @Nullable PhpTestFrameworkConfiguration config) {
    final PhpTestRunnerSettings runnerSettings = settings.getRunnerSettings();
    switch (runnerSettings.getScope()) {
      case Directory:
        final String directory = runnerSettings.getDirectoryPath();
        if (!StringUtil.isEmptyOrSpaces(directory)) {
          return PhpRunUtil.findDirectory(directory);
        }
        break;
      case File:
      case Method:
        final String file = runnerSettings.getFilePath();
        if (!StringUtil.isEmptyOrSpaces(file)) {
          return PhpRunUtil.findFile(file);
        }
        break;
      case ConfigurationFile:
        final String configPath = getConfigurationFile(runnerSettings, config);
        if (!StringUtil.isEmptyOrSpaces(configPath)) {
          return PhpRunUtil.findFile(configPath);
        }
        break;
      default:
        break;
    }

    return null;
  }

  @Nullable
  public static String getConfigurationFile(@NotNull PhpTestRunnerSettings runnerSettings, @Nullable PhpTestFrameworkConfiguration config) {
    if (runnerSettings.isUseAlternativeConfigurationFile()) {
      return runnerSettings.getConfigurationFilePath();
    }
    if (config != null && config.isUseConfigurationFile()) {
      return config.getConfigurationFilePath();
    }
    return null;
  }

  @NotNull
  public PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter,
                                          @NotNull Map<String, String> env,
                                          @NotNull List<String> arguments,
                                          boolean isDebug) throws ExecutionException {
    if (myHandler == null) {
      throw new ExecutionException("Can not execute tests");
    }

    final Project project = getProject();
    final PhpTestRunConfigurationSettings settings = getSettings();
    final PhpCommandSettings command = new PhpCommandSettingsBuilder(project, interpreter)
      .loadAndStartDebug(isDebug)
      .build();

    final PhpTestFrameworkSettingsManager settingsManager = PhpTestFrameworkSettingsManager.getInstance(project);
    final PhpTestFrameworkConfiguration config = settingsManager.getConfigByInterpreter(myFrameworkType, interpreter);
    // Unlike checkConfiguration, this also rejects a blank executable path for a remote
    // interpreter, since the handler needs it to prepare the command.
    if (config == null || StringUtil.isEmptyOrSpaces(config.getExecutablePath())) {
      final String interpreterTarget = command.isRemote() ? "'" + interpreter.getName() + "' interpreter" : "local machine";
      final String message = PhpBundle.message("php.interpreter.base.configuration.is.not.provided.or.empty", getFrameworkName(), interpreterTarget);
      throw new ExecutionException(message);
    }

    // The version is cached per project and framework configuration, and detection runs only when
    // the cache is empty. A failed detection is swallowed and leaves the cached value (empty or
    // null) in place. Only successful results are stored, so a failure is retried on the next
    // launch.
    String version = null;
    if (myVersionDetector != null) {
      version = PhpTestFrameworkVersionCache.getCache(project, config);
      if (StringUtil.isEmpty(version)) {
        try {
          version = myVersionDetector.getVersion(project, interpreter, config.getExecutablePath()).toString();
          PhpTestFrameworkVersionCache.setCache(project, config, version);
        }
        catch (ExecutionException ignored) {
        }
      }
    }

    // Runs before any working directory or runner arguments are added to the command.
    myHandler.prepareCommand(project, command, config.getExecutablePath(), version);

    // A blank working directory aborts the launch here, because every scope target below is
    // resolved against it.
    final String workingDirectory = getWorkingDirectory(project, settings, config);
    if (StringUtil.isEmptyOrSpaces(workingDirectory)) {
      throw new ExecutionException(PhpBundle.message("php.interpreter.base.configuration.working.directory"));
    }
    // Environment variables from the caller are added after the imported command line settings.
    command.importCommandLineSettings(settings.getCommandLineSettings(), workingDirectory);
    command.addEnvs(env);

    fillTestRunnerArguments(project, workingDirectory, settings.getRunnerSettings(), arguments, command, config, myHandler);

    return command;
  }

  public static void fillTestRunnerArguments(@NotNull Project project,
                                             @NotNull String workingDirectory,
                                             @NotNull PhpTestRunnerSettings runnerSettings,
                                             @NotNull List<String> arguments,
                                             @NotNull PhpCommandSettings command,
                                             @Nullable PhpTestFrameworkConfiguration config,
                                             @NotNull PhpTestRunConfigurationHandler handler) throws ExecutionException {
    final String testRunnerOptions = runnerSettings.getTestRunnerOptions();
    if (StringUtil.isNotEmpty(testRunnerOptions)) {
      command.addArguments(Arrays.asList(ParametersList.parse(testRunnerOptions)));
    }

    command.addArguments(arguments);

    final String configurationFile = getConfigurationFile(runnerSettings, config);
    if (StringUtil.isNotEmpty(configurationFile)) {
      command.addArgument(handler.getConfigFileOption());
      // The alternative file from the run settings is added through addPathArgument, while the
      // framework's configured path is added as a plain argument.
      if (runnerSettings.isUseAlternativeConfigurationFile()) {
        command.addPathArgument(configurationFile);
      }
      else {
        command.addArgument(configurationFile);
      }
    }

    final PhpTestRunnerSettings.Scope scope = runnerSettings.getScope();
    // ConfigurationFile scope adds nothing here, because the configuration file option added above
    // is its whole target; null scope inputs become empty strings.
    switch (scope) {
      case Type:
        handler.runType(project, command, StringUtil.notNullize(runnerSettings.getSelectedType()), workingDirectory);
        break;
      case Directory:
        handler.runDirectory(project, command, StringUtil.notNullize(runnerSettings.getDirectoryPath()), workingDirectory);
        break;
      case File:
        handler.runFile(project, command, StringUtil.notNullize(runnerSettings.getFilePath()), workingDirectory);
        break;
      case Method:
        handler.runMethod(project, command, StringUtil.notNullize(runnerSettings.getFilePath()), runnerSettings.getMethodName(), workingDirectory);
        break;
      default:
        break;
    }
  }

  @Nullable
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    Project project = getProject();
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (interpreter == null) {
      return null;
    }
    PhpCommandSettings command = createCommand(interpreter, Collections.<String, String>emptyMap(), new SmartList<String>(), false);
    return getState(env, command, null);
  }

  @Nullable
  public RunProfileState getState(@NotNull ExecutionEnvironment env, @NotNull PhpCommandSettings command, @Nullable ProcessListener listener) throws ExecutionException {
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning ignored) {
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }
    final Project project = getProject();
    // One path mapper is shared by the state's console filters and the console's message filters.
    final PhpPathMapper pathMapper = command.getPathProcessor().createPathMapper(project);
    final CommandLineState commandLineState = new CommandLineState(env) {
      @NotNull
      @Override
      protected ProcessHandler startProcess() throws ExecutionException {
        // Each start attaches the output debug dumper, a termination listener and the caller's
        // optional listener before the handler is returned.
        ProcessHandler processHandler = createProcessHandler(project, command);
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        ProcessTerminatedListener.attach(processHandler, project);
        if (listener != null) {
          processHandler.addProcessListener(listener);
        }
        return processHandler;
      }

      @NotNull
      @Override
      public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        // The process is started before the console is attached. The framework ID ties the console
        // to the properties from createTestConsoleProperties.
        ProcessHandler processHandler = startProcess();
        SMTRunnerConsoleProperties consoleProperties = createTestConsoleProperties(executor);
        ConsoleView consoleView = SMTestRunnerConnectionUtil.createAndAttachConsole(myFrameworkType.getID(), processHandler, consoleProperties);
        addMessageFilters(consoleView, project, pathMapper);
        DefaultExecutionResult result = new DefaultExecutionResult(consoleView, processHandler);

        // Restart actions are set only when a subclass returns a rerun action. Its model provider
        // looks up the results viewer when called and yields null if the console is not an
        // SMTRunnerConsoleView.
        AbstractRerunFailedTestsAction rerunFailedTestsAction = createRerunAction(consoleView, consoleProperties);
        if (rerunFailedTestsAction != null) {
          rerunFailedTestsAction.setModelProvider(() -> consoleView instanceof SMTRunnerConsoleView ? ((SMTRunnerConsoleView)consoleView).getResultsViewer() : null);
          result.setRestartActions(new AnAction[]{rerunFailedTestsAction});
        }
        return result;
      }
    };
    // These filters are attached at the state level, in addition to those addMessageFilters puts
    // on the test console.
    commandLineState.addConsoleFilters(PhpExecutionUtil.getConsoleMessageFilters(project, pathMapper));
    return commandLineState;
  }

  @Nullable
  protected AbstractRerunFailedTestsAction createRerunAction(@NotNull ConsoleView consoleView, @NotNull SMTRunnerConsoleProperties properties) {
    return null;
  }

  /**
   * Hook for subclasses that need other filters; it receives the same path mapper as the state's
   * console filters.
   */
  protected void addMessageFilters(@NotNull ConsoleView consoleView, @NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    PhpExecutionUtil.addMessageFilters(project, consoleView, pathMapper);
  }

  @Override
  public SMTRunnerConsoleProperties createTestConsoleProperties(Executor executor) {
    return new SMTRunnerConsoleProperties(this, myFrameworkType.getID(), executor);
  }

  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  @Nullable
  @Override
  public String suggestedName() {
    final PhpTestRunnerSettings runners = getSettings().getRunnerSettings();
    final PhpTestRunnerSettings.Scope scope = runners.getScope();
    switch (scope) {
      case Type:
        return StringUtil.notNullize(runners.getSelectedType());
      case Directory:
        return PathUtil.getFileName(StringUtil.notNullize(runners.getDirectoryPath()));
      case File:
        return PathUtil.getFileName(StringUtil.notNullize(runners.getFilePath()));
      case Method:
        return PathUtil.getFileName(StringUtil.notNullize(runners.getFilePath())) + "::" + runners.getMethodName();
      case ConfigurationFile:
        return PathUtil.getFileName(StringUtil.notNullize(runners.getConfigurationFilePath()));
    }
    assert false : "Unknown scope: " + scope;
    return null;
  }

  @Nullable
  @Override
  public String getActionName() {
    final PhpTestRunnerSettings raw = getSettings().getRunnerSettings();
    final PhpTestRunnerSettings.Scope scope = raw.getScope();
    if (scope == PhpTestRunnerSettings.Scope.Method && StringUtil.isNotEmpty(raw.getMethodName())) {
      final String method = raw.getMethodName();
      return method.length() <= 20 ? method : method.substring(0, 20) + "...";
    }
    return super.getActionName();
  }

  @Override
  protected void fixSettingsAfterDeserialization(@NotNull PhpTestRunConfigurationSettings settings) {
    final PhpTestRunnerSettings runnerSettings = settings.getRunnerSettings();
    runnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(runnerSettings.getDirectoryPath()));
    runnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(runnerSettings.getFilePath()));
    runnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(runnerSettings.getConfigurationFilePath()));
  }

  @Override
  protected void fixSettingsBeforeSerialization(@NotNull PhpTestRunConfigurationSettings settings) {
    final PhpTestRunnerSettings runnerSettings = settings.getRunnerSettings();
    runnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(runnerSettings.getDirectoryPath()));
    runnerSettings.setFilePath(PhpConfigurationUtil.serializePath(runnerSettings.getFilePath()));
    runnerSettings.setConfigurationFilePath(PhpConfigurationUtil.serializePath(runnerSettings.getConfigurationFilePath()));
  }

  @NotNull
  @Override
  protected List<PhpRefValue<String>> getPathsToUpdate() {
    List<PhpRefValue<String>> result = super.getPathsToUpdate();
    result.add(new PhpRefValue<String>() {
      @Override
      public String getValue() {
        return getSettings().getRunnerSettings().getDirectoryPath();
      }

      @Override
      public void setValue(String newValue) {
        getSettings().getRunnerSettings().setDirectoryPath(newValue);
      }
    });
    result.add(new PhpRefValue<String>() {
      @Override
      public String getValue() {
        return getSettings().getRunnerSettings().getFilePath();
      }

      @Override
      public void setValue(String newValue) {
        getSettings().getRunnerSettings().setFilePath(newValue);
      }
    });
    result.add(new PhpRefValue<String>() {
      @Override
      public String getValue() {
        return getSettings().getRunnerSettings().getConfigurationFilePath();
      }

      @Override
      public void setValue(String newValue) {
        getSettings().getRunnerSettings().setConfigurationFilePath(newValue);
      }
    });
    return result;
  }
}
