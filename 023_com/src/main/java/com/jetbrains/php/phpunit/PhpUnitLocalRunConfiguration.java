/*
 * Defines a PHPUnit run configuration for the IDE: it checks the settings, builds the PHP command
 * line that runs the tests, and connects the started process to a test-results console. getState
 * takes the project interpreter and calls createCommand, which builds a base command;
 * fillTestArguments then picks the script, working directory, environment and test arguments.
 * checkAndGetState runs checkConfiguration before getState(env, command) returns a
 * CommandLineState, whose execute starts the process, creates the console and registers the rerun
 * and auto-test actions. PHPUnit settings are looked up per interpreter: a shared local entry, or
 * a named entry for a remote interpreter. The three test-runner paths are converted when saved and
 * loaded, and are also exposed to refactorings through getPathsToUpdate.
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
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.autotest.ToggleAutoTestAction;
import com.intellij.execution.testframework.sm.runner.SMRunnerConsolePropertiesProvider;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.diagnostic.Logger;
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
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.config.library.PhpIncludePathManager;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.actions.PhpUnitRerunFailedTestsAction;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.testFramework.PhpTestFrameworksConfigurable;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.PhpConfigurationUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitLocalRunConfiguration extends PhpRefactoringListenerRunConfiguration<PhpUnitRunConfigurationSettings>
  implements LocatableConfiguration, SMRunnerConsolePropertiesProvider {

  private static final Logger LOG = Logger.getInstance(PhpUnitLocalRunConfiguration.class);
  /**
   * Added as the very last argument, and only when the detected PHPUnit version reports
   * isAfterPrinterChange; older or undetected versions run through the helper script instead and
   * never get this option.
   */
  private static final String PHPSTORM_PRINTER_OPTION = "--teamcity";

  protected PhpUnitLocalRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected PhpUnitRunConfigurationSettings createSettings() {
    return new PhpUnitRunConfigurationSettings();
  }

  @Override
  protected void fixSettingsAfterDeserialization(@NotNull PhpUnitRunConfigurationSettings settings) {
    // Converts only the directory, file and configuration-file paths back from their stored form.
    // This mirrors fixSettingsBeforeSerialization, so any path field added to one method needs the
    // matching call in the other, or it will not round-trip.
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  @Override
  protected void fixSettingsBeforeSerialization(@NotNull PhpUnitRunConfigurationSettings settings) {
    // Converts the same three paths that fixSettingsAfterDeserialization restores; the two lists
    // must stay identical.
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(
      PhpConfigurationUtil.serializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    // The interpreter comes from the project configuration, not from this run configuration's
    // settings. With none configured, the run fails before any command is built.
    final PhpInterpreter interpreter =
      PhpProjectConfigurationFacade.getInstance(getProject()).getInterpreter();
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
    }
    // Uses no extra environment variables and no debugger; debug launches can call createCommand
    // with their own flags and then pass the result to checkAndGetState.
    return checkAndGetState(env, createCommand(interpreter, Collections.emptyMap(), false));
  }

  public RunProfileState checkAndGetState(@NotNull ExecutionEnvironment env,
                                          @NotNull PhpCommandSettings command) throws ExecutionException {
    try {
      // Warnings are ignored so the run can still proceed; only errors stop it, with the
      // configuration name appended, e.g. "<message> for MyTests run-configuration".
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning warning) {
      // Do nothing.
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage() + " for " + getName() + " run-configuration");
    }
    return getState(env, command);
  }

  @NotNull
  public RunProfileState getState(@NotNull ExecutionEnvironment env, @NotNull final PhpCommandSettings command) {
    // The returned state does nothing until the runner calls execute; the command passed in is the
    // one that will be started.
    final RunProfileState commandLineState = new CommandLineState(env) {
      @NotNull
      @Override
      protected ProcessHandler startProcess() throws ExecutionException {
        // createProcessHandler is inherited. The debug dumper and ProcessTerminatedListener are
        // attached before the handler is returned to execute.
        ProcessHandler processHandler = createProcessHandler(getProject(), command);
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        ProcessTerminatedListener.attach(processHandler, getProject());
        return processHandler;
      }

      @NotNull
      @Override
      public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        // Overrides the default execute so that the console is a test-results console built from
        // the handler rather than a plain text console; the process must exist first because the
        // console is created around it.
        ProcessHandler processHandler = startProcess();
        // Passes the command's own path processor, so test locations reported by a remote
        // interpreter are mapped back through the same mapping that was used to build the command.
        PhpUnitConsoleProperties properties = createTestConsoleProperties(executor, command.getPathProcessor());
        ConsoleView consoleView = PhpUnitExecutionUtil.createConsole(getProject(), processHandler, properties);
        // The empty-suite warning is only armed when every path argument of the command is valid.
        if (!command.hasInvalidPathArguments()) {
          notifyIfTestSuitIsEmpty(getProject(), consoleView, processHandler);
        }

        DefaultExecutionResult result = new DefaultExecutionResult(consoleView, processHandler);
        PhpUnitRerunFailedTestsAction rerunFailedTestsAction = new PhpUnitRerunFailedTestsAction(consoleView, properties);
        // The provider is evaluated lazily by the rerun action. It gives the results viewer only
        // for an SMTRunnerConsoleView and null for any other console.
        rerunFailedTestsAction.setModelProvider(() -> {
          if (consoleView instanceof SMTRunnerConsoleView) {
            return ((SMTRunnerConsoleView)consoleView).getResultsViewer();
          }
          return null;
        });

        // These actions are attached to the result: one reruns failed tests, the other toggles
        // automatic re-running.
        result.setRestartActions(rerunFailedTestsAction, new ToggleAutoTestAction());
        return result;
      }
    };

    return commandLineState;
  }

  public void notifyIfTestSuitIsEmpty(@NotNull final Project project,
                                      @NotNull final ConsoleView consoleView,
                                      @NotNull final ProcessHandler processHandler) {
    // The listener is added only when the console is an SM test console, a project interpreter
    // exists, and the PHPUnit settings are missing or use INCLUDE_PATH loading; other load methods
    // never get this warning.
    if (consoleView instanceof SMTRunnerConsoleView) {
      final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(
        project).getInterpreter();
      if (interpreter != null) {
        final String interpreterName = interpreter.getName();
        final PhpUnitSettings phpUnitSettings = getPhpUnitSettings(project, interpreterName, interpreter.isRemote());
        if (phpUnitSettings == null || phpUnitSettings.getLoadMethod() == PhpUnitSettings.LoadMethod.INCLUDE_PATH) {
          processHandler.addProcessListener(new ProcessAdapter() {
            @Override
            public void processTerminated(@NotNull ProcessEvent event) {
              // Runs once the process has ended, so the results tree holds everything the runner
              // reported.
              final SMTestRunnerResultsForm resultViewer = ((SMTRunnerConsoleView)consoleView).getResultsViewer();
              final AbstractTestProxy proxy = resultViewer.getRoot();
              // Both conditions must hold: the root saw no tests and no tests reporter ever
              // attached, meaning the run produced no test events at all, not merely zero matching
              // tests.
              if (proxy instanceof SMTestProxy.SMRootTestProxy && ((SMTestProxy.SMRootTestProxy)proxy).isEmptySuite() &&
                  !((SMTestProxy.SMRootTestProxy)proxy).isTestsReporterAttached()) {
                final String title = PhpBundle.message("phpunit.not.tests.was.executed.title");
                // Names where the PHPUnit settings live, e.g. "'php81' interpreter" for a remote
                // interpreter named php81, otherwise "'Local' configuration".
                final String env = interpreter.isRemote() ? "'" + interpreterName + "' interpreter" : "'Local' configuration";
                final String message = PhpBundle.message("phpunit.not.tests.was.executed.message", env);
                final NotificationListener listener = new NotificationListener() {
                  @Override
                  public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
                    // Only link activation opens the settings; hover enter and exit events are
                    // ignored.
                    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                      // phpUnitSettings is the value captured when the listener was registered and
                      // may be null.
                      PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project, phpUnitSettings));
                    }
                  }
                };

                PhpUnitUtil.showWarningBalloon(project, title, message, listener);
              }
            }
          });
        }
      }
    }
  }

  @Override
  public PhpUnitConsoleProperties createTestConsoleProperties(Executor executor) {
    // Used when the platform asks for console properties without a command, so the path mapping is
    // derived again from the project interpreter.
    PhpCommandLinePathProcessor pathProcessor = null;
    final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(
      getProject()).getInterpreter();
    if (interpreter != null && interpreter.isRemote()) {
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        try {
          // For a remote interpreter the remote manager supplies the mapper. A missing manager or
          // a failed lookup is only logged, and the code falls back to LOCAL, so reported paths
          // are then resolved as local ones.
          pathProcessor = manager.createPathMapper(getProject(), interpreter.getPhpSdkAdditionalData());
        }
        catch (ExecutionException e) {
          LOG.info("Can not detect path mappings for selected interpreter: '" + interpreter.getName() + "'");
        }
      }
    }
    return createTestConsoleProperties(executor, pathProcessor != null ? pathProcessor : PhpCommandLinePathProcessor.LOCAL);
  }

  @NotNull
  public PhpUnitConsoleProperties createTestConsoleProperties(Executor executor, @NotNull final PhpCommandLinePathProcessor processor) {
    // Chain: path processor to path mapper to location provider. The provider turns test locations
    // reported by the runner into project elements through the mapper.
    final PhpPathMapper pathMapper = processor.createPathMapper(getProject());
    final PhpUnitQualifiedNameLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(pathMapper);
    final PhpUnitConsoleProperties properties = new PhpUnitConsoleProperties(this, executor, locationProvider);
    return properties;
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    // Checks run in a fixed order and the first failure throws, so only one problem is reported at
    // a time: command-line settings, interpreter, scope target, alternative configuration file,
    // then the local PHPUnit settings.
    final Project project = getProject();
    final PhpUnitRunConfigurationSettings options = getSettings();

    PhpRunUtil.checkCommandLineSettings(project, options.getCommandLineSettings());

    final PhpUnitTestRunnerSettings testRunnerSettings = options.getTestRunnerSettings();
    final PhpInterpreter interpreter =
      PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (interpreter == null) {
      throw new RuntimeConfigurationError(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
    }
    // May be null when no PHPUnit settings exist for this interpreter; the XML case and the local
    // checks below handle that.
    final PhpUnitSettings phpUnitConfiguration = getPhpUnitSettings(project, interpreter.getName(), interpreter.isRemote());

    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        // Directory scope only requires that the path resolves to an existing directory; an empty
        // path fails the same way.
        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory"));
        }
        break;
      case Class: {
        final PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (file == null) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid", "File"));
        }
        // While indexes are being built (dumb mode), class and method lookup is skipped and only
        // the file's existence is checked.
        if (!(DumbService.getInstance(project).isDumb())) {
          // Called only for its check; the returned class is not needed in this scope.
          PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), file, project);
        }
        break;
      }
      case Method: {
        final PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (file == null) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid", "File"));
        }
        if (!(DumbService.getInstance(project).isDumb())) {
          // The method is looked up inside the class returned by the class check, so the class
          // must resolve first.
          final PhpClass phpClass = PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), file, project);
          PhpUnitUtil.getAndCheckMethod(testRunnerSettings.getMethodName(), phpClass);
        }
        break;
      }
      case XML:
        // XML scope needs some configuration file: either the alternative file on this
        // configuration, or the default file enabled in the PHPUnit settings. The error carries a
        // fix that opens the test frameworks settings.
        if (!testRunnerSettings.isUseAlternativeConfigurationFile() &&
            (phpUnitConfiguration == null || !phpUnitConfiguration.isUseConfigurationFile())) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.press.fix.project.configuration",
                                                                "Default Configuration file",
                                                                "PHPUnit"),
                                              PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance()));
        }
        break;
      // Any other scope needs no scope-specific check.
      default:
        // do nothing
        break;
    }

    // Applies to every scope. Emptiness is checked before validity so the message tells which of
    // the two problems applies.
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      final String configFile = testRunnerSettings.getConfigurationFilePath();
      if (StringUtil.isEmpty(configFile)) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.should.be.specified",
                                                              "configuration file",
                                                              "\"Use alternative configuration file\" field"));
      }
      if (!PhpRunUtil.isValidFilePath(configFile)) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.is.invalid",
                                                              "configuration file",
                                                              "\"Use alternative configuration file\" field"));
      }
    }

    // Remote interpreters skip these file checks. Locally, each path is checked only when its
    // feature is enabled; the loader and phar paths are checked only for the matching load method.
    if (!interpreter.isRemote() && phpUnitConfiguration != null) {
      if (phpUnitConfiguration.isUseConfigurationFile() &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.is.invalid.press.fix.project.configuration",
                                                              "configuration file", "\"Default Configuration file\" field", "PHPUnit"),
                                            PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance()));
      }
      if (phpUnitConfiguration.isUseBootstrapFile() &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getBootstrapFilePath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Bootstrap file"),
          PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance()));
      }
      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getCustomLoaderPath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration",
                            "Custom loader"),
          PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance()));
      }
      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.PHPUNIT_PHAR &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getPhpUnitPharPath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration",
                            "phpunit.phar"),
          PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance()));
      }
    }
  }

  @Nullable
  public static PhpUnitSettings getPhpUnitSettings(@NotNull final Project project,
                                                   @NotNull final String interpreterName,
                                                   boolean isRemote) {
    // Remote interpreter "php81" maps to the entry named "Interpreter: php81"; every local
    // interpreter shares the single local entry. The result is nullable, and callers treat null as
    // having no PHPUnit settings.
    final PhpUnitSettingsManager manager = PhpUnitSettingsManager.getInstance(project);
    return isRemote ? manager.getSettingsByName("Interpreter: " + interpreterName) : manager.getLocalSettings();
  }

  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpUnitRunConfigurationEditor(getProject());
  }

  public boolean isGeneratedName() {
    // Lets callers tell whether the current name is the automatic one, so it can be replaced by
    // suggestedName.
    return PhpRunUtil.isGeneratedName(this);
  }

  @Override
  public String suggestedName() {
    // Builds the name from the scope target, with null fields turned into empty strings first:
    // directory /p/tests gives "tests", XML /p/phpunit.xml gives "phpunit.xml", and Method joins
    // the short class name and the method name with a dot, e.g. "FooTest.testBar".
    final PhpUnitTestRunnerSettings testRunnerSettings = getSettings().getTestRunnerSettings();
    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));
      case Class:
        return PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName()));
      case Method: {
        final String shortName = PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName()));
        return shortName + "." + StringUtil.notNullize(testRunnerSettings.getMethodName());
      }
      case XML:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getConfigurationFilePath()));
      default:
        // Reached only by a scope with no case above; with assertions disabled it returns null.
        assert false : "Unknown scope: " + scope;
        return null;
    }
  }

  @Nullable
  @Override
  public String getActionName() {
    final PhpUnitTestRunnerSettings testRunnerSettings = getSettings().getTestRunnerSettings();
    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    // Long method names are shortened for the action label. A 25-character name becomes its first
    // 20 characters plus "...". Names of 20 or fewer characters are kept whole.
    if (scope == PhpUnitTestRunnerSettings.Scope.Method && StringUtil.isNotEmpty(testRunnerSettings.getMethodName())) {
      final String methodName = testRunnerSettings.getMethodName();
      return methodName.length() <= 20 ? methodName : methodName.substring(0, 20) + "...";
    }

    // Other scopes, and Method scope with an empty method name, use the base class label.
    return super.getActionName();
  }

  @Nullable
  private static String getWorkingDirectory(@NotNull PhpUnitRunConfigurationSettings configuration) {
    // The result becomes the command's working directory; null is returned when no usable path is
    // set.
    final PhpUnitTestRunnerSettings testRunnerSettings = configuration.getTestRunnerSettings();
    final String configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    // A configuration file path in use wins over scope. Its parent directory becomes the working
    // directory, e.g. /p/phpunit.xml gives /p.
    if (testRunnerSettings.isUseAlternativeConfigurationFile() && !StringUtil.isEmptyOrSpaces(configurationFilePath)) {
      return PathUtil.getParentPath(configurationFilePath);
    }
    else {
      final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
      switch (scope) {
        case Directory: {
          final String directoryPath = testRunnerSettings.getDirectoryPath();
          if (!StringUtil.isEmptyOrSpaces(directoryPath)) {
            // Uses the test directory itself, e.g. /p/tests gives /p/tests.
            return directoryPath;
          }
        }
        // The break follows the block, so a blank directory path ends here and the method returns
        // null.
        break;
        case Class:
        case Method: {
          // Class and Method scopes use the test file's folder, e.g. /p/tests/FooTest.php gives
          // /p/tests.
          final String filePath = testRunnerSettings.getFilePath();
          if (!StringUtil.isEmptyOrSpaces(filePath)) {
            return PathUtil.getParentPath(filePath);
          }
        }
        break;
        default: // do nothing
          break;
      }
    }

    return null;
  }

  public final PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter, @NotNull Map<String, String> envParameters,
                                                boolean debuggerEnabled) throws ExecutionException {
    // Uses this configuration's own settings and a fresh, empty, mutable options list.
    return createCommand(interpreter, getSettings(), envParameters, new SmartList<>(), debuggerEnabled);
  }

  public PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter,
                                          @NotNull PhpUnitRunConfigurationSettings settings,
                                          @NotNull Map<String, String> envParameters,
                                          @NotNull List<String> options,
                                          boolean debuggerEnabled) throws ExecutionException {
    Project project = getProject();
    // The builder produces the bare interpreter command, with the debugger flag forwarded; the
    // script, arguments and environment are added afterwards by fillTestArguments.
    PhpCommandSettings command = new PhpCommandSettingsBuilder(project, interpreter)
      .loadAndStartDebug(debuggerEnabled)
      .build();
    return fillTestArguments(interpreter, command, settings, envParameters, options);
  }

  @NotNull
  public PhpCommandSettings fillTestArguments(@NotNull PhpInterpreter interpreter,
                                              @NotNull PhpCommandSettings command,
                                              @NotNull PhpUnitRunConfigurationSettings settings,
                                              @NotNull Map<String, String> envParameters,
                                              @NotNull List<String> options) throws ExecutionException {
    // Order matters here: the script must be chosen first, then the command-line settings and
    // working directory are imported, then PHPUnit environment variables, caller environment,
    // test-runner arguments and, last, the printer option.
    final Project project = getProject();
    // The settings entry is chosen by the command's remote flag, while the executable lookup uses
    // the interpreter's remote flag.
    final PhpUnitSettings phpUnitSettings = getPhpUnitSettings(project, interpreter.getName(), command.isRemote());
    final String executable = findPathToExecutable(phpUnitSettings, interpreter.isRemote());
    PhpUnitVersion version = null;

    if (executable != null) {
      // The detected version is cached per settings entry, so detection runs once. A failed
      // detection is logged and leaves version null, which selects the helper-script path below.
      final String cache = PhpTestFrameworkVersionCache.getCache(project, phpUnitSettings);
      if (cache == null) {
        try {
          version = PhpUnitVersionDetector.getInstance().getVersion(project, interpreter, executable);
          PhpTestFrameworkVersionCache.setCache(project, phpUnitSettings, version.getVersion());
        }
        catch (ExecutionException e) {
          LOG.warn("Cannot detect PHPUnit version by " + executable, e);
        }
      }
      else {
        version = PhpUnitVersion.create(cache);
      }
    }

    // A known newer version runs the PHPUnit executable directly as the script. An older or
    // unknown version runs the helper script, and an empty helper path is an error.
    boolean isNewPhpUnit = version != null && version.isAfterPrinterChange();
    if (isNewPhpUnit) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("PHPUnit " + version.getVersion() + " was detected. Execute tests with " + executable);
      }
      command.setScript(executable, false);
    }
    else {
      String scriptPath = getPathToScript(project, command);
      if (StringUtil.isEmpty(scriptPath)) {
        final String error = PhpBundle.message("php.interpreter.base.configuration.interpreter.is.invalid", "PHPUnit tests", "PHPUnit");
        throw new ExecutionException(error);
      }
      command.setScript(scriptPath, false);
    }
    // Applies the user's command-line settings together with the derived working directory, which
    // may be null.
    command.importCommandLineSettings(settings.getCommandLineSettings(), getWorkingDirectory(settings));
    if (phpUnitSettings != null) {
      // The version string is passed on so that phar loading can export it; it is null when
      // nothing was detected.
      fillPhpUnitConfigurationSettings(project, phpUnitSettings, command, version == null ? null : version.getVersion());
    }
    command.addEnvs(envParameters);
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    PhpUnitExecutionUtil.fillPhpUnitTestRunnerArguments(project, testRunnerSettings, options, command, phpUnitSettings);
    // The printer option is the final argument, after all test-runner arguments.
    if (isNewPhpUnit) {
      command.addArgument(PHPSTORM_PRINTER_OPTION);
    }

    return command;
  }

  @Nullable
  private static String findPathToExecutable(@Nullable PhpUnitSettings phpUnitSettings, boolean isRemote) {
    // Only phar and custom-loader loading yield an executable; any other load method, or no
    // settings, returns null, so the version is never detected and the helper script is used.
    if (phpUnitSettings != null) {
      if (phpUnitSettings.getLoadMethod() == PhpUnitSettings.LoadMethod.PHPUNIT_PHAR) {
        // Returned without an existence check; it may be null or empty.
        return phpUnitSettings.getPhpUnitPharPath();
      }
      else if (phpUnitSettings.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER) {
        final String loader = phpUnitSettings.getCustomLoaderPath();
        if (StringUtil.isNotEmpty(loader)) {
          final String directory = PathUtil.getParentPath(loader);
          final String fullExePath = FileUtil.join(directory, "phpunit", "phpunit", "phpunit");
          if (isRemote) {
            // For a remote interpreter the path is not checked on this machine; it is only
            // converted to forward slashes.
            return FileUtil.toSystemIndependentName(fullExePath);
          }
          VirtualFile binary = PhpRunUtil.findFile(fullExePath);
          if (binary == null) {
            // Locally, if the first path is missing, the fallback is the bin folder, e.g.
            // /p/vendor/bin/phpunit; if neither file exists the result is null.
            binary = PhpRunUtil.findFile(FileUtil.join(directory, "bin", "phpunit"));
          }

          return binary == null ? null : binary.getPath();
        }
      }
    }
    return null;
  }

  private static void fillPhpUnitConfigurationSettings(@NotNull Project project,
                                                       @NotNull PhpUnitSettings phpUnitConfiguration,
                                                       @NotNull PhpCommandSettings command,
                                                       @Nullable String version) throws ExecutionException {
    // Passes the load method to the run through environment variables, one set per method.
    switch (phpUnitConfiguration.getLoadMethod()) {
      case INCLUDE_PATH:
        // The include path entries are joined with the platform path separator, ':' on Unix and
        // ';' on Windows; the variable is set only when the result is non-empty.
        final String includePath =
          StringUtil.join(PhpIncludePathManager.getInstance(project).getIncludePath(), File.pathSeparator);
        if (StringUtil.isNotEmpty(includePath)) {
          command.addEnv("IDE_PHPUNIT_PHPUNIT_INCLUDE", includePath);
        }
        break;
      case CUSTOM_LOADER:
        // Always set for this method; a null loader path becomes an empty string.
        command.addEnv("IDE_PHPUNIT_CUSTOM_LOADER", StringUtil.notNullize(phpUnitConfiguration.getCustomLoaderPath()));
        break;
      case PHPUNIT_PHAR:
        final String pathToPhar = StringUtil.notNullize(phpUnitConfiguration.getPhpUnitPharPath());
        command.addEnv("IDE_PHPUNIT_PHPUNIT_PHAR", pathToPhar);
        // The version variable is added only when a version was detected.
        if (StringUtil.isNotEmpty(version)) {
          command.addEnv("IDE_PHPUNIT_VERSION", version);
        }
        break;
      default: // do nothing
        break;
    }
  }

  @Nullable
  private static String getPathToScript(@NotNull Project project, @NotNull PhpCommandSettings command) throws ExecutionException {
    // Remote interpreters get the helper script through the helpers manager for the interpreter's
    // SDK data; an interruption while fetching it is rethrown as ExecutionException.
    if (command.isRemote()) {
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager == null) {
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
      try {
        final PhpSdkAdditionalData data = command.getAdditionalData();
        assert data != null;
        return PhpSdkHelpersManager.getHelpersManager(data).getHelperScript(project, "phpunit.php", null);
      }
      catch (InterruptedException e) {
        throw new ExecutionException(e);
      }
    }
    else {
      // Local runs use the path of the bundled helper script file directly.
      return PhpUnitExecutionUtil.getPhpUnitHelperScriptFile().getPath();
    }
  }

  @NotNull
  @Override
  protected List<PhpRefValue<String>> getPathsToUpdate() {
    // Adds accessors for the same three paths that are converted during serialization, so
    // refactorings such as renaming or moving files can rewrite them. Each accessor reads the
    // settings when it is called rather than holding a value.
    final List<PhpRefValue<String>> toUpdate = super.getPathsToUpdate();
    toUpdate.add(new PhpRefValue<String>() {
      public String getValue() {
        return getSettings().getTestRunnerSettings().getDirectoryPath();
      }

      public void setValue(String newValue) {
        getSettings().getTestRunnerSettings().setDirectoryPath(newValue);
      }
    });
    toUpdate.add(new PhpRefValue<String>() {
      public String getValue() {
        return getSettings().getTestRunnerSettings().getFilePath();
      }

      public void setValue(String newValue) {
        getSettings().getTestRunnerSettings().setFilePath(newValue);
      }
    });
    toUpdate.add(new PhpRefValue<String>() {
      public String getValue() {
        return getSettings().getTestRunnerSettings().getConfigurationFilePath();
      }

      public void setValue(String newValue) {
        getSettings().getTestRunnerSettings().setConfigurationFilePath(newValue);
      }
    });
    return toUpdate;
  }
}
