/*
 * Abstract base for PHP test-framework run configurations: it checks the saved settings, builds
 * the PHP command that runs the framework, and starts it with a test-results console. A run goes
 * from getState(executor, env) through getInterpreter and createCommand, which looks up the
 * framework settings for that interpreter, asks the handler to prepare the command and then adds
 * working directory, environment and arguments, into getState(env, command, listener). That method
 * re-runs checkConfiguration and returns a CommandLineState whose execute starts the process and
 * attaches the console. The selected scope (Type, Directory, File, Method, ConfigurationFile)
 * steers validation, the base file, the scope arguments and the suggested name. Stored paths are
 * converted on save and load, and exposed for rewriting on refactoring.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.execution.testframework.autotest.ToggleAutoTestAction;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.testframework.sm.runner.SMRunnerConsolePropertiesProvider;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.TextFieldCompletionProvider;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.ComposerInstallAction;
import com.jetbrains.php.composer.lib.ComposerLibraryService;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunConfigurationExtensionsManager;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.RunConfigurationInterpreterProvider;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.testFramework.PhpTestFrameworksConfigurable;
import com.jetbrains.php.util.PhpConfigurationUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the framework type, a validator, a handler that turns a scope into command
 * arguments, and the method-field completion provider; they may also add a rerun-failed-tests
 * action and extra console filters.
 */
public abstract class PhpTestRunConfiguration extends PhpRefactoringListenerRunConfiguration<PhpTestRunConfigurationSettings> implements LocatableConfiguration, SMRunnerConsolePropertiesProvider,
                                                                                                                                          RunConfigurationInterpreterProvider {
  /**
   * Selects the per-interpreter framework settings, supplies the console framework ID and the
   * composer package names checked when settings are missing.
   */
  @NotNull private final PhpTestFrameworkType myFrameworkType;
  /**
   * Quick fix attached to several RuntimeConfigurationErrors; it is built once in the constructor,
   * so it targets the interpreter resolved at that moment even if the settings later name another
   * one.
   */
  private final Runnable myShowSettingsRunnable;
  /**
   * Each check returns a message, and an empty or null message means the value is valid.
   */
  @NotNull private final PhpTestRunnerSettingsValidator myValidator;
  /**
   * Turns the selected scope into arguments and prepares the framework part of the command.
   */
  @NotNull private final PhpTestRunConfigurationHandler myHandler;
  /**
   * Optional; when null, no version is detected and the handler receives a null version.
   */
  private final PhpTestFrameworkVersionDetector myVersionDetector;

  private static final Logger LOG = Logger.getInstance(PhpTestRunConfiguration.class);

  SettingsEditor extensionSettingsEditor;

  protected PhpTestRunConfiguration(Project project,
                                    ConfigurationFactory factory,
                                    String name,
                                    @NotNull PhpTestFrameworkType frameworkType,
                                    @NotNull PhpTestRunnerSettingsValidator validator,
                                    @NotNull PhpTestRunConfigurationHandler handler) {
    // Same as the full constructor with no version detector.
    this(project, factory, name, frameworkType, validator, handler, null);
  }

  protected PhpTestRunConfiguration(Project project,
                                    ConfigurationFactory factory,
                                    String name,
                                    @NotNull PhpTestFrameworkType frameworkType,
                                    @NotNull PhpTestRunnerSettingsValidator validator,
                                    @NotNull PhpTestRunConfigurationHandler handler, @Nullable PhpTestFrameworkVersionDetector versionDetector) {
    super(project, factory, name);
    myFrameworkType = frameworkType;
    myValidator = validator;
    myHandler = handler;
    myVersionDetector = versionDetector;
    // getInterpreter reads the run settings here, so the fix is bound to whichever interpreter
    // they or the project name at construction time.
    myShowSettingsRunnable = PhpTestFrameworksConfigurable.createFix(project, myFrameworkType, getInterpreter());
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
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    // Starts with an empty scope-label map; subclasses can pass labels through the protected
    // overload.
    return getConfigurationEditor(new EnumMap<>(PhpTestRunnerSettings.Scope.class));
  }

  protected SettingsEditor<? extends RunConfiguration> addExtensionEditor(PhpTestRunConfigurationEditor testEditor) {
    // The interpreter is read from the editor, so extension editors follow the interpreter
    // currently chosen in the UI rather than the saved one.
    return PhpRunConfigurationExtensionsManager.getInstance()
                                               .addExtensionEditor(testEditor, this, testEditor::getInterpreter);
  }

  @NotNull
  protected PhpTestRunConfigurationEditor getConfigurationEditor(@NotNull Map<PhpTestRunnerSettings.Scope, @Nls String> scopes) {
    // The completion provider is created per editor through the subclass hook, giving it access to
    // that editor's fields.
    return new PhpTestRunConfigurationEditor(getProject(), myFrameworkType, scopes,
                                             editor -> createMethodFieldCompletionProvider(editor));
  }

  @NotNull
  protected abstract TextFieldCompletionProvider createMethodFieldCompletionProvider(@NotNull PhpTestRunnerConfigurationEditor editor);

  /**
   * Checks run in a fixed order (command-line settings, framework settings, working directory,
   * scope target, configuration file, executable path) and the first failure is thrown, so a later
   * check can rely on everything before it having passed.
   */
  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final Project project = getProject();
    final PhpTestRunConfigurationSettings settings = getSettings();

    final PhpInterpreter interpreter = getInterpreter();
    PhpRunUtil.checkCommandLineSettings(project, settings.getCommandLineSettings(), settings.getCommandLineSettings().getInterpreterSettings().getInterpreterName());
    final PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();
    // A null result means the framework has no settings for this interpreter; each later step
    // dereferences this configuration, so it is handled first.
    final PhpTestFrameworkConfiguration configuration =
      PhpTestFrameworkSettingsManager.getInstance(project).getOrCreateByInterpreter(myFrameworkType, interpreter, true);
    if (configuration == null) {
      //for php unit - show meaningful error for composer
      final ComposerDataService composerDataService = ComposerDataService.getInstance(project);
      // Composer case: composer.json is usable and requires one of the framework's packages, but
      // the vendor directory is absent, so the error offers a fix that runs composer install
      // instead of the generic settings fix.
      if (composerDataService.isConfigWellConfigured() &&
          ComposerConfigUtils.findRequiresDirectiveValue(composerDataService.getConfigFile(), myFrameworkType.getComposerPackageNames(), true) != null &&
          !ComposerLibraryService.getInstance(project).vendorDirExists()) {
        PhpUnitUtil.NOTIFICATION_GROUP.createNotification(PhpBundle.message("test.not.tests.was.executed.title", getFrameworkName()),
                                                          PhpBundle.message("validation.vendor.doesnt.exit"),
                                                          NotificationType.WARNING);
        throw new RuntimeConfigurationError(
          PhpBundle.message("test.not.tests.was.executed.title", getFrameworkName()),
          () -> new ComposerInstallAction().act(project, composerDataService.getConfigFile(),
                                                "phpunit.not.configured"));
      }
      // A remote interpreter named X gives "'X' interpreter"; a local or missing interpreter gives
      // "local machine".
      final String target = interpreter != null && interpreter.isRemote() ? "'" + interpreter.getName() + "' interpreter" : "local machine";
      String message = PhpBundle.message("php.test.framework.settings.is.not.provided.or.empty", getFrameworkName(), target);
      throw new RuntimeConfigurationError(message, myShowSettingsRunnable);
    }
    // The working directory must resolve to an existing directory because the scope validators
    // below check paths against it.
    final VirtualFile workingDirectory = PhpRunUtil.findDirectory(getWorkingDirectory(project, settings, configuration));
    if (workingDirectory == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration",
                                                            "Working directory"));
    }

    switch (testRunnerSettings.getScope()) {
      case Type:
        String message = myValidator.isTypeValid(testRunnerSettings.getSelectedType());
        if (StringUtil.isNotEmpty(message)) {
          throw new RuntimeConfigurationError(message);
        }
        break;
      case Directory:
        final String directoryPath = testRunnerSettings.getDirectoryPath();
        // An empty directory path is an error only when the validator rejects it; a non-empty path
        // is resolved and handed to the validator even if it does not exist.
        if (StringUtil.isEmpty(directoryPath)) {
          if (!myValidator.isEmptyDirectoryValid()) {
            throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory"));
          }
        }
        else {
          final VirtualFile directory = PhpRunUtil.findDirectory(directoryPath);
          final String directoryMessage = myValidator.isDirectoryValid(directory, workingDirectory);
          if (StringUtil.isNotEmpty(directoryMessage)) {
            throw new RuntimeConfigurationError(directoryMessage);
          }
        }
        break;
      case File:
        final PsiFile phpFile = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        final String fileMessage = myValidator.isFileValid(phpFile, workingDirectory);
        if (StringUtil.isNotEmpty(fileMessage)) {
          throw new RuntimeConfigurationError(fileMessage);
        }
        break;
      // The file is checked first and the same PsiFile is reused to look up the method, so a bad
      // file is reported before a bad method name.
      case Method:
        final PsiFile methodPhpFile = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        final String methodFileMessage = myValidator.isFileValid(methodPhpFile, workingDirectory);
        if (StringUtil.isNotEmpty(methodFileMessage)) {
          throw new RuntimeConfigurationError(methodFileMessage);
        }
        final String methodMessage = myValidator.isMethodValid(methodPhpFile, testRunnerSettings.getMethodName());
        if (StringUtil.isNotEmpty(methodMessage)) {
          throw new RuntimeConfigurationError(methodMessage);
        }
        break;
      case ConfigurationFile:
        // This scope needs a configuration file from somewhere: either the run configuration's
        // alternative file or the framework settings' file.
        if (!testRunnerSettings.isUseAlternativeConfigurationFile() && !configuration.isUseConfigurationFile()) {
          throw new RuntimeConfigurationError(PhpBundle.message(
            "validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Configuration file"), myShowSettingsRunnable);
        }
        break;
    }

    // An alternative file in the run settings takes precedence; the framework settings' file is
    // path-checked only for a local interpreter, and a remote or missing interpreter skips that
    // check.
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      if (!PhpRunUtil.isValidFilePath(testRunnerSettings.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Configuration file"));
      }
    }
    else if (configuration.isUseConfigurationFile() && interpreter != null && !interpreter.isRemote()) {
      if (!PhpRunUtil.isValidFilePath(configuration.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration",
                                                              "Configuration file"), myShowSettingsRunnable);
      }
    }

    // The framework executable path is checked only for a local interpreter; for a remote one it
    // is not checked here.
    if (interpreter != null && !interpreter.isRemote()) {
      if (!PhpRunUtil.isValidFileOrDirectoryPath(configuration.getExecutablePath())) {
        final String name = "Path to " + getFrameworkName();
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", name), myShowSettingsRunnable);
      }
    }
  }

  /**
   * Precedence: an explicit working directory from the command-line settings, else the content
   * root containing the base file, else the project base path. Example: File scope with
   * /p/mod/tests/FooTest.php under content root /p/mod gives /p/mod. May return null when the
   * project has no base path.
   */
  @Nullable
  protected String getWorkingDirectory(@NotNull final Project project,
                                       @NotNull final PhpTestRunConfigurationSettings settings,
                                       @Nullable final PhpTestFrameworkConfiguration config) {
    final PhpCommandLineSettings cli = settings.getCommandLineSettings();
    if (StringUtil.isNotEmpty(cli.getWorkingDirectory())) {
      return cli.getWorkingDirectory();
    }

    // file with tests/ phpunit configuration / ... file
    final VirtualFile baseFile = getBaseFile(settings, config);

    if (baseFile != null) {
      // if file is specified, get root-folder of file
      final VirtualFile root = ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(baseFile);
      if (root != null) {
        return root.getPath();
      }
    }

    return project.getBasePath();
  }

  /**
   * Type scope, and any scope whose path is blank, give null, which makes getWorkingDirectory fall
   * back to the project base path.
   */
  @Nullable
  private static VirtualFile getBaseFile(@NotNull PhpTestRunConfigurationSettings settings, @Nullable PhpTestFrameworkConfiguration config) {
    final PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();
    final PhpTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        final String directory = testRunnerSettings.getDirectoryPath();
        if (!StringUtil.isEmptyOrSpaces(directory)) {
          return PhpRunUtil.findDirectory(directory);
        }
        break;
      case File:
      case Method:
        final String filePath = testRunnerSettings.getFilePath();
        if (!StringUtil.isEmptyOrSpaces(filePath)) {
          return PhpRunUtil.findFile(filePath);
        }
        break;
      case ConfigurationFile:
        final String configurationFilePath = getConfigurationFile(testRunnerSettings, config);
        if (!StringUtil.isEmptyOrSpaces(configurationFilePath)) {
          return PhpRunUtil.findFile(configurationFilePath);
        }
        break;
    }
    return null;
  }

  /**
   * The alternative file wins whenever it is switched on, even if its path is empty; the framework
   * settings' file is used only when they ask for it; otherwise null.
   */
  @Nullable
  public static String getConfigurationFile(@NotNull PhpTestRunnerSettings testRunnerSettings, @Nullable PhpTestFrameworkConfiguration configuration) {
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      return testRunnerSettings.getConfigurationFilePath();
    }
    if (configuration != null && configuration.isUseConfigurationFile()) {
      return configuration.getConfigurationFilePath();
    }
    return null;
  }

  /** The file or folder the tests run from (what the working directory is found by), with the given framework configuration. */
  @Nullable
  public VirtualFile getBaseFile(@Nullable PhpTestFrameworkConfiguration config, @Nullable PhpInterpreter interpreter) {
    return getBaseFile(getSettings(), config);
  }

  /** The same command; the framework configuration is found by the interpreter again. */
  @NotNull
  public PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter, @NotNull Map<String, String> env,
                                          @NotNull List<String> arguments, @Nullable PhpTestFrameworkConfiguration config,
                                          boolean withDebugger) throws ExecutionException {
    return createCommand(interpreter, env, arguments, withDebugger);
  }

  @NotNull
  public PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter,
                                          @NotNull Map<String, String> env,
                                          @NotNull List<String> arguments, boolean withDebugger) throws ExecutionException {
    if (myHandler == null) {
      throw new ExecutionException(PhpBundle.message("can.not.execute.tests"));
    }
    final Project project = getProject();
    final PhpTestRunConfigurationSettings settings = getSettings();
    // The debugger flag decides here whether the built command loads and starts the debugger.
    final PhpCommandSettings command = new PhpCommandSettingsBuilder(project, interpreter)
      .loadAndStartDebug(withDebugger)
      .build();

    final PhpTestFrameworkConfiguration config =
      PhpTestFrameworkSettingsManager.getInstance(project).getOrCreateByInterpreter(myFrameworkType, interpreter, true);
    // Unlike checkConfiguration, this also fails when the settings exist but the executable path
    // is blank.
    if (config == null || StringUtil.isEmptyOrSpaces(config.getExecutablePath())) {
      final String target =
        command.isRemote() ? "'" + interpreter.getName() + "' interpreter" : "local machine";
      String message = PhpBundle.message("php.interpreter.base.configuration.is.not.provided.or.empty", getFrameworkName(), target);
      throw new ExecutionException(message);
    }

    // The cached version is tried first; on a miss the detector runs and only a successful result
    // is cached. A failed detection is swallowed, so the handler may get a null or empty version.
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

    // Runs before the working directory, environment and arguments are added, so what the handler
    // puts on the command comes before the options and scope arguments appended below.
    myHandler.prepareCommand(project, command, config.getExecutablePath(), version);

    // Recomputed with the configuration of the interpreter actually used, which can differ from
    // the one resolved in checkConfiguration.
    final String workingDirectory = getWorkingDirectory(project, settings, config);
    if (StringUtil.isEmptyOrSpaces(workingDirectory)) {
      throw new ExecutionException(PhpBundle.message("php.interpreter.base.configuration.working.directory"));
    }
    command.importCommandLineSettings(settings.getCommandLineSettings(), workingDirectory);

    // Caller environment variables are added after the imported command-line settings.
    command.addEnvs(env);

    fillTestRunnerArguments(project, workingDirectory, settings.getRunnerSettings(), arguments, command, config, myHandler);

    return command;
  }

  /**
   * Arguments are appended in this order: the user's runner options, the caller's arguments, the
   * configuration-file option with its path, then the scope target from the handler.
   * ConfigurationFile scope adds nothing after the configuration file.
   */
  public static void fillTestRunnerArguments(@NotNull final Project project,
                                             @NotNull final String workingDirectory,
                                             @NotNull final PhpTestRunnerSettings testRunnerSettings,
                                             @NotNull List<String> arguments,
                                             @NotNull final PhpCommandSettings command,
                                             @Nullable final PhpTestFrameworkConfiguration configuration,
                                             @NotNull PhpTestRunConfigurationHandler handler) throws ExecutionException {
    final String testRunnerOptions = testRunnerSettings.getTestRunnerOptions();
    if (StringUtil.isNotEmpty(testRunnerOptions)) {
      // ParametersList.parse splits on whitespace but keeps quoted parts together, e.g. "--filter
      // \"a b\" --colors" gives three arguments.
      command.addArguments(Arrays.asList(ParametersList.parse(testRunnerOptions)));
    }

    command.addArguments(arguments);

    final String configurationFilePath = getConfigurationFile(testRunnerSettings, configuration);
    if (StringUtil.isNotEmpty(configurationFilePath)) {
      command.addArgument(handler.getConfigFileOption());
      // The run configuration's own file goes in as a path argument, while the framework settings'
      // path is added as given.
      if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
        command.addPathArgument(configurationFilePath);
      }
      else {
        command.addArgument(configurationFilePath);
      }
    }

    final PhpTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Type:
        // A null value is passed as an empty string so the handler never sees null.
        handler.runType(project, command, StringUtil.notNullize(testRunnerSettings.getSelectedType()), workingDirectory);
        break;
      case Directory:
        handler.runDirectory(project, command, StringUtil.notNullize(testRunnerSettings.getDirectoryPath()), workingDirectory);
        break;
      case File:
        handler.runFile(project, command, StringUtil.notNullize(testRunnerSettings.getFilePath()), workingDirectory);
        break;
      case Method:
        final String filePath = StringUtil.notNullize(testRunnerSettings.getFilePath());
        // Only the file path is made non-null; the method name is passed as stored.
        handler.runMethod(project, command, filePath, testRunnerSettings.getMethodName(), workingDirectory);
        break;
    }
  }

  /**
   * Without an interpreter no state is returned and nothing runs; otherwise the command is built
   * with no extra environment, arguments, debugger or listener.
   */
  @Nullable
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    PhpInterpreter interpreter = getInterpreter();
    if (interpreter == null) {
      return null;
    }

    PhpCommandSettings command = createCommand(interpreter, Collections.emptyMap(), new SmartList<>(), false);
    return getState(env, command, null);
  }

  /**
   * A named interpreter is looked up by name, which can give null when none has that name; with no
   * name the project's default interpreter is used.
   */
  @Override
  public PhpInterpreter getInterpreter() {
    String interpreterName = getSettings().getCommandLineSettings().getInterpreterSettings().getInterpreterName();
    if (interpreterName != null) {
      return PhpInterpretersManagerImpl.getInstance(getProject()).findInterpreter(interpreterName);
    }
    return PhpProjectConfigurationFacade.getInstance(getProject()).getInterpreter();
  }

  /**
   * Overridable hook; the same value is used both for building the command line and for creating
   * the process handler.
   */
  protected boolean isPtyEnabled() {
    return PtyCommandLine.isEnabled();
  }

  /**
   * Warnings are ignored; any other configuration problem becomes an ExecutionException with the
   * same message. The path mapper is built once and shared by the console filters and message
   * filters.
   */
  @Nullable
  public RunProfileState getState(@NotNull final ExecutionEnvironment env, @NotNull final PhpCommandSettings command, @Nullable final ProcessListener listener)
    throws ExecutionException {
    try {
      checkConfiguration();
    }
    catch (final RuntimeConfigurationWarning ignored) {
    }
    catch (final RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }

    final Project project = getProject();
    final PhpPathMapper pathMapper = command.getPathProcessor().createPathMapper(project);
    final CommandLineState commandLineState = new CommandLineState(env) {
      @NotNull
      @Override
      protected ProcessHandler startProcess() throws ExecutionException {
        GeneralCommandLine commandLine = command.createGeneralCommandLine(isPtyEnabled());

        // Registered extensions may patch the command line before the process is created from it.
        PhpRunConfigurationExtensionsManager.getInstance().patchCommandLine(getRunConfiguration(), getRunnerSettings(), commandLine, getEnvironment().getRunner().getRunnerId(), getEnvironment().getExecutor());

        final ProcessHandler processHandler = createProcessHandler(getProject(), command, isPtyEnabled(), commandLine);
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        // No-op outside integration tests.
        attachIntegrationTestDumper(processHandler, project);
        // Prints the exit code to the console when the process ends.
        ProcessTerminatedListener.attach(processHandler, project);
        if (listener != null) {
          processHandler.addProcessListener(listener);
        }
        return processHandler;
      }

      @NotNull
      @Override
      public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
        // The process starts before the console is attached; the console parses the framework's
        // output using the framework ID as test framework name.
        final ProcessHandler processHandler = startProcess();
        final SMTRunnerConsoleProperties properties = createTestConsoleProperties(executor);

        ConsoleView consoleView = SMTestRunnerConnectionUtil.createAndAttachConsole(myFrameworkType.getID(), processHandler, properties);

        addMessageFilters(consoleView, project, pathMapper);

        final DefaultExecutionResult result = new DefaultExecutionResult(consoleView, processHandler);
        // Subclasses decide whether a rerun action exists; without one no restart actions are
        // added.
        final AbstractRerunFailedTestsAction rerun = createRerunAction(consoleView, properties);

        if (rerun != null) {
          // The rerun action reads the test tree from the results viewer, which is available only
          // for an SMTRunnerConsoleView; otherwise it gets null.
          rerun.setModelProvider(() -> {
            if (consoleView instanceof SMTRunnerConsoleView) {
              return ((SMTRunnerConsoleView)consoleView).getResultsViewer();
            }
            return null;
          });
          result.setRestartActions(rerun, new ToggleAutoTestAction());
        }
        return result;
      }
    };
    commandLineState.addConsoleFilters(PhpExecutionUtil.getConsoleMessageFilters(project, pathMapper));

    return commandLineState;
  }

  /**
   * In integration tests only, copies all process output into test_dump.txt in the project
   * directory; requireNonNull fails if no project directory can be found.
   */
  private static void attachIntegrationTestDumper(@NotNull ProcessHandler processHandler, @NotNull Project project) {
    if (!ApplicationManagerEx.isInIntegrationTest()) {
      return;
    }
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    Path dumpFile = Objects.requireNonNull(projectDir).toNioPath().resolve("test_dump.txt");

    try {
      processHandler.addProcessListener(new ProcessAdapter() {
        // The writer is opened when the listener is created, so an IOException here lands in the
        // outer catch and no listener is added.
        private final Writer myWriter = Files.newBufferedWriter(dumpFile);
        private boolean myIsTerminated = false;

        @Override
        public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
          // The flag stops writes after processTerminated has closed the writer.
          if (ApplicationManagerEx.isInIntegrationTest() && !myIsTerminated) {
            try {
              myWriter.append(event.getText());
            }
            catch (IOException e) {
              LOG.error("Failed to log event for integration test", e);
            }
          }
        }

        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          try {
            // Any text carried by the termination event is written before the writer is closed.
            if (StringUtil.isNotEmpty(event.getText())) {
              myWriter.append(event.getText());
            }
            myWriter.close();
            myIsTerminated = true;
          }
          catch (IOException e) {
            LOG.error("Failed to close dump writer for integration test", e);
          }
        }
      });
    }
    catch (IOException e) {
      LOG.error("Failed to configure dump writer for integration test", e);
    }
  }

  /**
   * No rerun action by default; subclasses override to enable one.
   */
  @Nullable
  protected AbstractRerunFailedTestsAction createRerunAction(@NotNull ConsoleView consoleView,
                                                             @NotNull SMTRunnerConsoleProperties properties) {
    return null;
  }

  /**
   * Overridable; by default adds the shared PHP message filters using the same path mapper as the
   * console filters.
   */
  protected void addMessageFilters(@NotNull ConsoleView consoleView, @NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    PhpExecutionUtil.addMessageFilters(project, consoleView, pathMapper);
  }

  @NotNull
  @Override
  public SMTRunnerConsoleProperties createTestConsoleProperties(@NotNull Executor executor) {
    return new SMTRunnerConsoleProperties(this, myFrameworkType.getID(), executor);
  }

  @Override
  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  /**
   * Builds the name from the scope target's file name. Example: Method scope with
   * /p/tests/FooTest.php and testBar gives "FooTest.php::testBar". Null paths become "" first, and
   * the default branch throws for a scope constant this switch does not cover.
   */
  @Nullable
  @Override
  public String suggestedName() {
    final PhpTestRunnerSettings runner = getSettings().getRunnerSettings();
    final PhpTestRunnerSettings.Scope scope = runner.getScope();
    switch (scope) {
      case Type:
        return StringUtil.notNullize(runner.getSelectedType());
      case Directory:
        return PathUtil.getFileName(StringUtil.notNullize(runner.getDirectoryPath()));
      case File:
        return PathUtil.getFileName(StringUtil.notNullize(runner.getFilePath()));
      case Method:
        return PathUtil.getFileName(StringUtil.notNullize(runner.getFilePath())) + "::" + runner.getMethodName();
      case ConfigurationFile:
        return PathUtil.getFileName(StringUtil.notNullize(runner.getConfigurationFilePath()));
      default:
        throw new IncompatibleClassChangeError();
    }
  }

  /**
   * Scopes other than Method, or a Method scope with an empty method name, use the inherited
   * action name.
   */
  @Nullable
  public String getActionName() {
    final PhpTestRunnerSettings testRunnerSettings = getSettings().getRunnerSettings();
    final PhpTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    // Method names of more than 20 characters are cut to 20 plus "...", e.g. a 25-character name
    // shows its first 20 characters and then "...".
    if (scope == PhpTestRunnerSettings.Scope.Method && StringUtil.isNotEmpty(testRunnerSettings.getMethodName())) {
      final String methodName = testRunnerSettings.getMethodName();
      return methodName.length() <= 20 ? methodName : methodName.substring(0, 20) + "...";
    }
    return super.getActionName();
  }

  /**
   * The three path fields are converted back after loading; the selected type and the method name
   * are left unchanged.
   */
  @Override
  protected void fixSettingsAfterDeserialization(@NotNull PhpTestRunConfigurationSettings settings) {
    final PhpTestRunnerSettings runnerSettings = settings.getRunnerSettings();

    runnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(runnerSettings.getDirectoryPath()));
    runnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(runnerSettings.getFilePath()));
    runnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(runnerSettings.getConfigurationFilePath()));
  }

  /**
   * Mirror of the deserialization step, applied to the same three paths before saving.
   */
  @Override
  protected void fixSettingsBeforeSerialization(@NotNull PhpTestRunConfigurationSettings settings) {
    final PhpTestRunnerSettings runnerSettings = settings.getRunnerSettings();

    runnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(runnerSettings.getDirectoryPath()));
    runnerSettings.setFilePath(PhpConfigurationUtil.serializePath(runnerSettings.getFilePath()));
    runnerSettings.setConfigurationFilePath(PhpConfigurationUtil.serializePath(runnerSettings.getConfigurationFilePath()));
  }

  /**
   * Adds accessors for the directory, file and configuration-file paths so that the refactoring
   * listener can rewrite them when files move; each reads and writes the live settings through
   * getSettings rather than a copy.
   */
  @Override
  @NotNull
  protected List<PhpRefValue<String>> getPathsToUpdate() {
    final List<PhpRefValue<String>> toUpdate = super.getPathsToUpdate();

    toUpdate.add(new PhpRefValue<String>() {
      @Nullable
      @Override
      public String getValue() {
        return getSettings().getRunnerSettings().getDirectoryPath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getRunnerSettings().setDirectoryPath(newValue);
      }
    });

    toUpdate.add(new PhpRefValue<String>() {
      @Nullable
      @Override
      public String getValue() {
        return getSettings().getRunnerSettings().getFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getRunnerSettings().setFilePath(newValue);
      }
    });

    toUpdate.add(new PhpRefValue<String>() {
      @Nullable
      @Override
      public String getValue() {
        return getSettings().getRunnerSettings().getConfigurationFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getRunnerSettings().setConfigurationFilePath(newValue);
      }
    });

    return toUpdate;
  }

  @Override
  protected boolean showVerboseOutput() {
    // Turns verbose output off for test runs.
    return false;
  }

  /**
   * Completes method names from the file currently typed in the editor's File field, read anew at
   * each completion. Only the first class in that file is scanned, and a method is offered only if
   * the filter accepts it.
   */
  protected TextFieldCompletionProvider createMethodFileCompletionProvider(@NotNull Project project,
                                      PhpTestRunnerConfigurationEditor editor, Predicate<Method> filter) {
    return new TextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String text,
                                           int offset,
                                           @NotNull String prefix,
                                           @NotNull CompletionResultSet result) {
        PsiFile file = PhpRunUtil.findPsiFile(project, editor.getByScope(PhpTestRunnerSettings.Scope.File).getText());
        if (file instanceof PhpFile) {
          final PhpClass phpClass = ContainerUtil.getFirstItem(PhpPsiUtil.findAllClasses((PhpFile)file));
          if (phpClass != null) {
            PhpClassHierarchyUtils.processMethods(phpClass, phpClass, (method, subClass, baseClass) -> {

              if (filter.test(method)) {
                result.addElement(LookupElementBuilder.create(method).withIcon(method.getIcon()));
              }
              // Returning true lets the scan continue over the remaining methods.
              return true;
            }, false, true);
          }
        }
      }
    };
  }
}
