/*
 * Builds and validates PHPUnit test runs from a Settings bean that pairs test runner settings with
 * command line settings. A run goes from getState(executor, env), which requires an interpreter
 * and calls createCommand, to getState(env, command). That method validates with
 * checkConfiguration on every call and returns a CommandLineState that starts the process and
 * attaches a test console with path-mapped locations. Every createCommand overload ends in the one
 * taking explicit Settings, which sets the helper script, working directory, ParaTest binary,
 * load-method environment and test arguments. The project's PHPUnit settings are looked up by name
 * ("Local" or "Interpreter: " plus the name) and are not created here.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.ui.PhpUiUtil;
import javax.swing.event.HyperlinkEvent;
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
import com.intellij.util.containers.ContainerUtil;
import com.intellij.execution.testframework.TestRunnerBundle;
import com.intellij.util.xmlb.annotations.Property;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunConfigurationSettings;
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
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Run configuration whose persisted state is the nested Settings class; process handler creation
 * and path refactoring support come from the base class.
 */
public class PhpUnitLocalRunConfiguration extends PhpRefactoringListenerRunConfiguration<PhpUnitLocalRunConfiguration.Settings> implements LocatableConfiguration {

  /**
   * Persisted state of a run; the working directory has no field of its own and is read from and
   * written to the command line settings.
   */
  public static class Settings implements PhpRunConfigurationSettings {
    @NotNull private PhpUnitTestRunnerSettings myTestRunnerSettings = new PhpUnitTestRunnerSettings();
    @NotNull private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();

    @Property(surroundWithTag = false)
    @NotNull
    public PhpUnitTestRunnerSettings getTestRunnerSettings() {
      return myTestRunnerSettings;
    }

    public void setTestRunnerSettings(@NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
      myTestRunnerSettings = testRunnerSettings;
    }

    @Property(surroundWithTag = false)
    @NotNull
    public PhpCommandLineSettings getCommandLineSettings() {
      return myCommandLineSettings;
    }

    public void setCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) {
      myCommandLineSettings = commandLineSettings;
    }

    @Override
    @Nullable
    public String getWorkingDirectory() {
      return myCommandLineSettings.getWorkingDirectory();
    }

    @Override
    public void setWorkingDirectory(@NotNull String workingDirectory) {
      myCommandLineSettings.setWorkingDirectory(workingDirectory);
    }

    /**
     * The copy gets clones of both nested settings objects, not shared references, so changing a
     * copy, e.g. one built for a rerun, leaves this configuration's settings as they were.
     */
    @Override
    public Settings clone() {
      Settings copy = new Settings();
      copy.myTestRunnerSettings = myTestRunnerSettings.clone();
      copy.myCommandLineSettings = myCommandLineSettings.clone();
      return copy;
    }
  }

  protected PhpUnitLocalRunConfiguration(Project project, ConfigurationFactory configurationFactory, String name) {
    super(project, configurationFactory, name);
  }

  @Override
  @NotNull
  protected Settings createSettings() {
    return new Settings();
  }

  /**
   * Converts the directory, file and configuration file paths back after loading. These are the
   * same three paths that getPathsToUpdate registers, and fixSettingsBeforeSerialization converts
   * them in the other direction.
   */
  @Override
  protected void fixSettingsAfterDeserialization(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings runnerSettings = settings.getTestRunnerSettings();
    runnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(runnerSettings.getDirectoryPath()));
    runnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(runnerSettings.getFilePath()));
    runnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(runnerSettings.getConfigurationFilePath()));
  }

  @Override
  protected void fixSettingsBeforeSerialization(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings runnerSettings = settings.getTestRunnerSettings();
    runnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(runnerSettings.getDirectoryPath()));
    runnerSettings.setFilePath(PhpConfigurationUtil.serializePath(runnerSettings.getFilePath()));
    runnerSettings.setConfigurationFilePath(PhpConfigurationUtil.serializePath(runnerSettings.getConfigurationFilePath()));
  }

  /**
   * The configuration's interpreter is used with no extra environment and no debug mode.
   */
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    PhpInterpreter interpreter = getInterpreter();
    // A missing interpreter fails the run with an ExecutionException, headless or not.
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
    }
    final PhpCommandSettings command = createCommand(interpreter, Collections.<String, String>emptyMap(), false);

    return getState(env, command);
  }

  /**
   * Each call validates the configuration before returning a state, so every route to a process,
   * checkAndGetState included, passes through checkConfiguration.
   */
  public RunProfileState getState(@NotNull ExecutionEnvironment env,
                                  @NotNull final PhpCommandSettings command) throws ExecutionException {

    // validate the configuration; warnings don't block the run
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning ignored) {
    }
    catch (RuntimeConfigurationException e) {
      // The message appends the configuration name to the validation text: a message M for
      // configuration X gives "M for X run-configuration".
      throw new ExecutionException(e.getMessage() + " for " + getName() + " run-configuration");
    }

    return new CommandLineState(env) {
      @NotNull
      @Override
      protected ProcessHandler startProcess() throws ExecutionException {
        // The handler and its listeners are created when the state starts; the termination
        // listener adds the exit code message at the end.
        ProcessHandler processHandler = createProcessHandler(PhpUnitLocalRunConfiguration.this.getProject(), command);
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        ProcessTerminatedListener.attach(processHandler, PhpUnitLocalRunConfiguration.this.getProject());
        return processHandler;
      }

      @NotNull
      @Override
      public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        // The path mapper comes from the command's own path processor, so test locations and file
        // links resolve for remote as well as local interpreters. The location provider's mapper
        // serves both the console and its message filters.
        ProcessHandler processHandler = startProcess();
        PhpPathMapper pathMapper = command.getPathProcessor().createPathMapper(PhpUnitLocalRunConfiguration.this.getProject());
        PhpUnitQualifiedNameLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(pathMapper);
        ConsoleView console = PhpUnitExecutionUtil.createConsole(PhpUnitLocalRunConfiguration.this.getProject(), processHandler, env, locationProvider);
        PhpExecutionUtil.addMessageFilters(PhpUnitLocalRunConfiguration.this.getProject(), console, locationProvider.getPathMapper());
        return new DefaultExecutionResult(console, processHandler);
      }
    };
  }

  /**
   * Stops at the first error, in this order: an interpreter must exist, the scope target must
   * exist, the alternative configuration file must be valid, local PHPUnit settings paths must be
   * valid, and the command line settings are checked last. Class and method checks are skipped in
   * dumb mode. Errors about project settings carry an action that opens PhpUnitConfigurable.
   */
  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    Project project = getProject();
    PhpUnitLocalRunConfiguration.Settings settings = getSettings();
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

    PhpInterpreter interpreter = getInterpreter();
    if (interpreter == null) {
      throw new RuntimeConfigurationError(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
    }

    // Uses a lookup by name that does not create PHPUnit settings; a missing entry gives null,
    // which only the XML scope treats as an error.
    PhpUnitSettings phpUnitConfiguration = getCurrentPhpUnitSettings(project, interpreter.getName(), interpreter.isRemote());

    switch (testRunnerSettings.getScope()) {
      case Directory:
        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory"));
        }
        break;
      case Class: {
        PsiFile psiFile = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (psiFile == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "File"));
        }
        if (!DumbService.getInstance(project).isDumb()) {
          PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), psiFile, project);
        }
        break;
      }
      case Method: {
        PsiFile psiFile = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (psiFile == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "File"));
        }
        if (!DumbService.getInstance(project).isDumb()) {
          PhpClass phpClass = PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), psiFile, project);
          PhpUnitUtil.getAndCheckMethod(testRunnerSettings.getMethodName(), phpClass);
        }
        break;
      }
      // XML scope needs either the run's own alternative configuration file or a configuration
      // file enabled in the project's PHPUnit settings.
      case XML:
        if (!testRunnerSettings.isUseAlternativeConfigurationFile()) {
          if (phpUnitConfiguration == null || !phpUnitConfiguration.isUseConfigurationFile()) {
            throw new RuntimeConfigurationError(
              PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Configuration file"),
                                                      PhpUnitConfigurable.createFix(project)
            );
          }
        }
        break;
    }

    // The alternative configuration file is checked in every scope, not only XML, and an empty and
    // an invalid path get the same message.
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      if (!PhpRunUtil.isValidFilePath(testRunnerSettings.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Configuration file"));
      }
    }

    // Paths from the project's PHPUnit settings are checked only for a local interpreter.
    if (!interpreter.isRemote() && phpUnitConfiguration != null) {
      if (phpUnitConfiguration.isUseConfigurationFile()) {
        if (!PhpRunUtil.isValidFilePath(phpUnitConfiguration.getConfigurationFilePath())) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Configuration file"),
            PhpUnitConfigurable.createFix(project)
          );
        }
      }
      // The bootstrap file is checked whenever the PHPUnit settings enable it.
      if (phpUnitConfiguration.isUseBootstrapFile()) {
        if (!PhpRunUtil.isValidFilePath(phpUnitConfiguration.getBootstrapFilePath())) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Bootstrap file"),
            PhpUnitConfigurable.createFix(project)
          );
        }
      }
      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER) {
        if (!PhpRunUtil.isValidFilePath(phpUnitConfiguration.getCustomLoaderPath())) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Custom loader"),
            PhpUnitConfigurable.createFix(project)
          );
        }
      }
      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.PHPUNIT_PHAR) {
        if (!PhpRunUtil.isValidFilePath(phpUnitConfiguration.getPhpUnitPharPath())) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "phpunit.phar"),
            PhpUnitConfigurable.createFix(project)
          );
        }
      }
    }

    PhpRunUtil.checkCommandLineSettings(project, settings.getCommandLineSettings(), settings.getCommandLineSettings().getInterpreterSettings().getInterpreterName());
  }

  /**
   * Builds the settings name for the interpreter: "Local" for a local one and "Interpreter: " plus
   * the name for a remote one, e.g. "php8" gives "Interpreter: php8". A remote interpreter with an
   * empty name gives a null name, which is passed to getSettingsByName as is.
   */
  @Nullable
  private static PhpUnitSettings getCurrentPhpUnitSettings(@NotNull Project project, @Nullable String interpreterName, boolean remote) {
    String name = remote ? (StringUtil.isEmpty(interpreterName) ? null : "Interpreter: " + interpreterName ) : "Local";
    return PhpUnitSettingsManager.getInstance(project).getSettingsByName(name);
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpUnitRunConfigurationEditor(getProject());
  }

  @Override
  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  /**
   * Scope-based default name: last path segment for Directory and XML, short class name for Class,
   * class and method joined by "." for Method. For Pattern the first pattern's method name, or its
   * short class name, is used, with the count of further patterns added when there is more than
   * one; three patterns pass 2. An unknown scope fails the assertion, and with assertions off it
   * yields null.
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
      case Method:
        StringBuilder builder = new StringBuilder();
        builder.append(PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName())));
        builder.append(".");
        builder.append(StringUtil.notNullize(testRunnerSettings.getMethodName()));
        return builder.toString();
      case XML:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getConfigurationFilePath()));
      case Pattern:
        final List<PhpUnitTestPattern> patterns = testRunnerSettings.getTestPatterns();
        final PhpUnitTestPattern testPattern = ContainerUtil.getFirstItem(patterns);
        if (testPattern == null) {
          return PhpBundle.message("phpunit.config.empty.pattern");
        }
        String firstName = testPattern.getMethodName();
        if (StringUtil.isEmpty(firstName)) {
          firstName = PhpLangUtil.toShortName(testPattern.getClassFqn());
        }
        return patterns.size() > 1 ? TestRunnerBundle.message("test.config.first.pattern.and.few.more", firstName, patterns.size() - 1) : firstName;
      default:
        assert false : "Unknown scope: " + scope;
    }
    return null;
  }

  @Nullable
  private static String getWorkingDirectory(@NotNull Settings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    String path = testRunnerSettings.getConfigurationFilePath();
    if (testRunnerSettings.isUseAlternativeConfigurationFile() && !StringUtil.isEmptyOrSpaces(path)) {
      // An alternative config file in use decides the working directory over the scope and is checked
      // before the scope, so an XML-scope run and an alternative config file both start in the
      // config file's folder; e.g. "/p/tests/phpunit.xml" gives "/p/tests".
      return PathUtil.getParentPath(path);
    }
    // Without an alternative configuration file the scope decides.
    PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        path = testRunnerSettings.getDirectoryPath();
        if (!StringUtil.isEmptyOrSpaces(path)) {
          // A directory run starts in that directory itself, e.g. "/p/tests" stays "/p/tests".
          return path;
        }
        break;
      case Class:
      case Method:
        path = testRunnerSettings.getFilePath();
        if (!StringUtil.isEmptyOrSpaces(path)) {
          // Class and method runs start in the test file's folder, e.g. "/p/tests/FooTest.php"
          // gives "/p/tests".
          return PathUtil.getParentPath(path);
        }
        break;
    }
    // XML and Pattern scopes, and blank paths, give null.
    return null;
  }

  /**
   * The interpreter the run uses: the one the configuration names (null where none has that name), else the project's.
   */
  @Nullable
  public PhpInterpreter getInterpreter() {
    String interpreterName = getSettings().getCommandLineSettings().getInterpreterSettings().getInterpreterName();
    if (interpreterName != null) {
      return PhpInterpretersManagerImpl.getInstance(getProject()).findInterpreter(interpreterName);
    }
    return PhpProjectConfigurationFacade.getInstance(getProject()).getInterpreter();
  }

  /**
   * The state of a run of the command, once the configuration has been checked.
   */
  @Nullable
  public RunProfileState checkAndGetState(@NotNull ExecutionEnvironment env, @NotNull PhpCommandSettings command) throws ExecutionException {
    // Validation already happens inside getState(env, command), so this delegation still checks
    // the configuration exactly once.
    return getState(env, command);
  }

  /**
   * The local directory the run starts in: the command line's own, else the one the tests give;
   * null settings stand for this configuration's. Local directories are looked up whatever the
   * interpreter.
   */
  @Nullable
  public VirtualFile findWorkingDirectory(@Nullable Settings settings, @Nullable PhpInterpreter interpreter) {
    Settings runSettings = settings != null ? settings : getSettings();
    String directory = runSettings.getCommandLineSettings().getWorkingDirectory();
    if (StringUtil.isEmptyOrSpaces(directory)) {
      directory = getWorkingDirectory(runSettings);
    }
    // findFileByPath gives null for a path that does not exist locally, so a directory present
    // only on a remote host yields null.
    return StringUtil.isEmptyOrSpaces(directory) ? null : LocalFileSystem.getInstance().findFileByPath(directory);
  }

  /**
   * As createCommand(settings, interpreterName, ...) for the given interpreter.
   */
  public PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter,
                                          @NotNull Settings settings,
                                          @NotNull Map<String, String> envParameters,
                                          @NotNull List<String> arguments,
                                          boolean isDebugMode) throws ExecutionException {
    // Only the interpreter's name is passed on, and the interpreter is looked up again by that
    // name.
    return createCommand(settings, interpreter.getName(), envParameters, arguments, isDebugMode);
  }

  /**
   * As createCommand(interpreter, settings, ...) with this configuration's settings and no extra
   * arguments.
   */
  public PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter, @NotNull Map<String, String> envParameters,
                                          boolean isDebugMode) throws ExecutionException {
    return createCommand(interpreter, getSettings(), envParameters, new SmartList<String>(), isDebugMode);
  }

  /** Console properties whose test locations are mapped through the command's path processor. */
  public PhpUnitConsoleProperties createTestConsoleProperties(Executor executor, @NotNull PhpCommandLinePathProcessor processor) {
    PhpPathMapper pathMapper = processor.createPathMapper(getProject());
    return new PhpUnitConsoleProperties(this, executor, PhpUnitQualifiedNameLocationProvider.create(pathMapper));
  }

  /**
   * Shows a warning balloon when the process terminates without having run any tests.
   */
  public void notifyIfTestSuitIsEmpty(@NotNull final Project project, @NotNull final ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    // Only an SM test console has a result tree to inspect.
    if (!(consoleView instanceof SMTRunnerConsoleView)) {
      return;
    }

    // The interpreter here is the project's default from PhpProjectConfigurationFacade, not the
    // one named in this configuration's settings.
    PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
    final PhpInterpreter interpreter = facade.getInterpreter();
    if (interpreter == null) {
      return;
    }

    final String interpreterName = interpreter.getName();
    // Same naming rule as getCurrentPhpUnitSettings: "Local", or "Interpreter: " plus the name, or
    // null for a remote interpreter with an empty name.
    final String configurationName = interpreter.isRemote() ? (StringUtil.isEmpty(interpreterName) ? null : "Interpreter: " + interpreterName): "Local";
    PhpUnitSettings currentConfiguration = PhpUnitSettingsManager.getInstance(project).getSettingsByName(configurationName);
    // Settings with a load method other than include path get no warning; only missing settings or
    // the include-path method get the termination check.
    if (currentConfiguration != null && currentConfiguration.getLoadMethod() != PhpUnitSettings.LoadMethod.INCLUDE_PATH) {
      return;
    }

    processHandler.addProcessListener(new ProcessAdapter() {
      public void processTerminated(ProcessEvent event) {
        SMTestRunnerResultsForm resultsForm = ((SMTRunnerConsoleView)consoleView).getResultsViewer();
        AbstractTestProxy root = resultsForm.getRoot();
        if (!(root instanceof SMTestProxy.SMRootTestProxy)) {
          return;
        }

        // The warning needs an empty suite and no attached tests reporter; otherwise the listener
        // returns without a balloon.
        if (!((SMTestProxy.SMRootTestProxy)root).isEmptySuite() || ((SMTestProxy.SMRootTestProxy)root).isTestsReporterAttached()) {
          return;
        }
        String title = PhpBundle.message("phpunit.not.tests.was.executed.title");
        String environment = interpreter.isRemote() ? "'" + interpreterName + "'" + " interpreter" : "'Local' configuration";
        String message = PhpBundle.message("phpunit.not.tests.was.executed.message", environment);
        NotificationListener hyperlinkListener = new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            // Any hyperlink event, not only activation, opens the PHPUnit configurable.
            PhpUiUtil.editConfigurable(project, new PhpUnitConfigurable(project));
          }
        };
        PhpUnitUtil.showWarningBalloon(project, title, message, hyperlinkListener);
      }
    });
  }

  /**
   * Convenience overloads by interpreter name; a null name means this configuration's interpreter,
   * resolved in the final createCommand.
   */
  public final PhpCommandSettings createCommand(@Nullable final String interpreterName,
                                                @NotNull Map<String, String> envParameters,
                                                boolean isDebugMode) throws ExecutionException {
    return createCommand(interpreterName, envParameters, new SmartList<String>(), isDebugMode);
  }

  public final PhpCommandSettings createCommand(@Nullable final String interpreterName,
                                                @NotNull List<String> arguments,
                                                boolean isDebugMode) throws ExecutionException {
    return createCommand(interpreterName, Collections.<String, String>emptyMap(), arguments, isDebugMode);
  }

  /**
   * Applies this configuration's own settings.
   */
  private PhpCommandSettings createCommand(@Nullable final String interpreterName,
                                           @NotNull Map<String, String> envParameters,
                                           @NotNull List<String> arguments,
                                           boolean isDebugMode) throws ExecutionException {
    return createCommand(getSettings(), interpreterName, envParameters, arguments, isDebugMode);
  }

  /** As above, with the given settings in place of this configuration's own (e.g. a rerun of the failed tests). */
  public PhpCommandSettings createCommand(@NotNull PhpUnitLocalRunConfiguration.Settings settings,
                                          @Nullable final String interpreterName,
                                          @NotNull Map<String, String> envParameters,
                                          @NotNull List<String> arguments,
                                          boolean isDebugMode) throws ExecutionException {
    Project project = getProject();
    // A given name wins over the configuration's interpreter; an unknown name and a missing
    // interpreter both end in the interpreter-not-found error.
    PhpInterpreter interpreter = interpreterName != null
                                 ? PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName)
                                 : getInterpreter();
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
    }

    // The helper script is set right after the base command is created, chosen by the command's
    // remote flag.
    PhpCommandSettings command = PhpCommandSettingsBuilder.create(project, interpreter, isDebugMode);
    command.setScript(getPathToScript(command), false);

    // The working directory derived from the test scope is passed to importCommandLineSettings
    // together with the user's command line settings.
    command.importCommandLineSettings(settings.getCommandLineSettings(), getWorkingDirectory(settings));
    // With ParaTest the interpreter runs ParaTest, which is handed the script and the test arguments.
    if (PhpUnitExecutionUtil.isUseParaTest(project, settings.getTestRunnerSettings())) {
      command.addOption(settings.getTestRunnerSettings().getParaTestPath());
    }

    // The lookup uses the name and remote flag of the interpreter the command runs with.
    PhpUnitSettings phpUnitConfiguration = getCurrentPhpUnitSettings(project, interpreter.getName(), interpreter.isRemote());
    // Load-method environment variables are added only when PHPUnit settings exist under this
    // interpreter's settings name.
    if (phpUnitConfiguration != null) {
      fillPhpUnitConfigurationSettings(project, phpUnitConfiguration, interpreter, command);
    }

    // Caller environment variables follow the load-method ones, and the test runner arguments are
    // added last.
    command.addEnvs(envParameters);
    PhpUnitExecutionUtil.fillPhpUnitTestRunnerArguments(project, settings.getTestRunnerSettings(), arguments, command, phpUnitConfiguration);
    return command;
  }

  /**
   * Passes the load method on through environment variables. For include path, the project's
   * include path entries are joined with the platform path separator, e.g. "/a" and "/b" give
   * "/a:/b" on Unix, and nothing is added when the result is empty. The phar case detects the
   * PHPUnit version on every call through PhpUnitVersionDetector and passes it only when
   * non-empty; other load methods add nothing.
   */
  private static void fillPhpUnitConfigurationSettings(@NotNull Project project,
                                                       @NotNull PhpUnitSettings phpUnitConfiguration,
                                                       @NotNull PhpInterpreter interpreter,
                                                       @NotNull PhpCommandSettings command) throws ExecutionException {
    switch (phpUnitConfiguration.getLoadMethod()) {
      case INCLUDE_PATH:
        String includePath = StringUtil.join(PhpProjectConfigurationFacade.getInstance(project).getIncludePath(), File.pathSeparator);
        if (StringUtil.isNotEmpty(includePath)) {
          command.addEnv("IDE_PHPUNIT_PHPUNIT_INCLUDE", includePath);
        }
        break;
      case CUSTOM_LOADER:
        command.addEnv("IDE_PHPUNIT_CUSTOM_LOADER", StringUtil.notNullize(phpUnitConfiguration.getCustomLoaderPath()));
        break;
      case PHPUNIT_PHAR:
        String phpunitPhar = StringUtil.notNullize(phpUnitConfiguration.getPhpUnitPharPath());
        command.addEnv("IDE_PHPUNIT_PHPUNIT_PHAR", phpunitPhar);

        String version = PhpUnitVersionDetector.getPhpUnitVersion(project, interpreter, phpunitPhar);
        if (StringUtil.isNotEmpty(version)) {
          command.addEnv("IDE_PHPUNIT_VERSION", version);
        }
        break;
    }
  }

  /**
   * Remote commands use the remote interpreter manager's helpers directory joined with
   * "/phpunit.php" and normalized to forward slashes, e.g. "C:\h" gives "C:/h/phpunit.php".
   * Without the manager the build fails with an ExecutionException. Local commands use the bundled
   * helper script's path.
   */
  private static String getPathToScript(@NotNull final PhpCommandSettings command) throws ExecutionException {
    if (command.isRemote()) {
      PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
      if (remoteInterpreterManager != null) {
        PhpSdkAdditionalData data = command.getAdditionalData();
        assert data != null;
        return FileUtil.toSystemIndependentName(remoteInterpreterManager.getPathToHelpers(data) + "/" + "phpunit.php");
      }
      else {
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
    }
    else {
      return PhpUnitExecutionUtil.getPhpUnitHelperScriptFile().getPath();
    }
  }

  /**
   * Registers the directory, file and configuration file paths with the base class's refactoring
   * support. Each accessor reads and writes the live test runner settings, so an updated path
   * takes effect for the next run.
   */
  @Override
  @NotNull
  protected List<PhpRefValue<String>> getPathsToUpdate() {
    List<PhpRefValue<String>> pathsToUpdate = super.getPathsToUpdate();
    pathsToUpdate.add(
        new PhpRefValue<String>() {
          @Override
          @Nullable
          public String getValue() {
            return getSettings().getTestRunnerSettings().getDirectoryPath();
          }

          @Override
          public void setValue(@Nullable String newValue) {
            getSettings().getTestRunnerSettings().setDirectoryPath(newValue);
          }
        }
    );
    pathsToUpdate.add(
        new PhpRefValue<String>() {
          @Override
          @Nullable
          public String getValue() {
            return getSettings().getTestRunnerSettings().getFilePath();
          }

          @Override
          public void setValue(@Nullable String newValue) {
            getSettings().getTestRunnerSettings().setFilePath(newValue);
          }
        }
    );
    pathsToUpdate.add(
        new PhpRefValue<String>() {
          @Override
          @Nullable
          public String getValue() {
            return getSettings().getTestRunnerSettings().getConfigurationFilePath();
          }

          @Override
          public void setValue(@Nullable String newValue) {
            getSettings().getTestRunnerSettings().setConfigurationFilePath(newValue);
          }
        }
    );
    return pathsToUpdate;
  }
}
