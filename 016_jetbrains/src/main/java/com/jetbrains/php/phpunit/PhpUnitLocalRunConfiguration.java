/*
 * Turns a PHPUnit run configuration into a running test process and keeps its stored settings
 * consistent. A run starts in getState, which resolves the interpreter and builds a
 * PhpCommandSettings through createCommand and fillTestArguments. fillTestArguments handles
 * version detection, the choice of script or executable, the environment and the test arguments.
 * checkAndGetState then validates via checkConfiguration, and getState(env, command) returns a
 * CommandLineState that starts the process and builds a test console with a rerun-failed action.
 * The settings returned by getSettings are the shared state: validation and command building read
 * them, while the ParaTest notification action, the path refactoring hooks and
 * PhpUnitTestElementRenamedListener write back into them.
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
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.TestRunnerBundle;
import com.intellij.execution.testframework.autotest.ToggleAutoTestAction;
import com.intellij.execution.testframework.sm.runner.SMRunnerConsolePropertiesProvider;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.listeners.UndoRefactoringElementAdapter;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.ComposerInstallAction;
import com.jetbrains.php.composer.lib.ComposerLibraryService;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.actions.PhpUnitRerunFailedTestsAction;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunConfigurationExtensionsManager;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.RunConfigurationInterpreterProvider;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.testFramework.PhpTestFrameworksConfigurable;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.PhpConfigurationUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.util.xmlb.annotations.Property;
import com.jetbrains.php.run.PhpCommandLineSettings;

/**
 * Run configuration whose persisted state is PhpUnitRunConfigurationSettings. getSettings, path
 * refactoring support and createProcessHandler are inherited from the base class and used
 * throughout.
 */
public final class PhpUnitLocalRunConfiguration extends PhpRefactoringListenerRunConfiguration<PhpUnitRunConfigurationSettings>
  implements LocatableConfiguration, SMRunnerConsolePropertiesProvider, RunConfigurationInterpreterProvider {
  SettingsEditor extensionSettingsEditor;
  private static final Logger LOG = Logger.getInstance(PhpUnitLocalRunConfiguration.class);
  /**
   * File name of PHPUnit's result cache. addOptionForPhpUnitCacheFile places it directly under the
   * project base path and passes it with --cache-result-file.
   */
  private static final String PHPUNIT_CACHE_RESULT_FILENAME = ".phpunit.result.cache";

  PhpUnitLocalRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  protected @NotNull PhpUnitRunConfigurationSettings createSettings() {
    return new PhpUnitRunConfigurationSettings();
  }

  /**
   * Runs after settings are loaded and converts each of the five stored paths (directory, file,
   * configuration file, bootstrap file, ParaTest binary) back with deserializePath. It mirrors
   * fixSettingsBeforeSerialization field for field, so a path handled in only one of the two would
   * be written in one form and read in the other.
   */
  @Override
  protected void fixSettingsAfterDeserialization(@NotNull PhpUnitRunConfigurationSettings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getConfigurationFilePath()));
    testRunnerSettings.setBootstrapFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getBootstrapFilePath()));
    testRunnerSettings.setParaTestPath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getParaTestPath()));
  }

  /**
   * Converts the same five paths with serializePath before the settings are written, the inverse
   * of fixSettingsAfterDeserialization. Both lists, and getPathsToUpdate, cover the same paths.
   */
  @Override
  protected void fixSettingsBeforeSerialization(@NotNull PhpUnitRunConfigurationSettings settings) {
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getConfigurationFilePath()));
    testRunnerSettings.setBootstrapFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getBootstrapFilePath()));
    testRunnerSettings.setParaTestPath(PhpConfigurationUtil.serializePath(testRunnerSettings.getParaTestPath()));
  }

  /**
   * Entry point of a run: the interpreter comes from getInterpreter, and the command is built with
   * no extra environment variables and debugging off, before validation in checkAndGetState.
   */
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    PhpInterpreter interpreter = getInterpreter();

    if (interpreter == null) {
      // In a headless application a missing interpreter yields a null state instead of an
      // exception; with a UI the user gets the interpreter-not-found error.
      if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
        return null;
      }
      throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
    }

    return checkAndGetState(env, createCommand(interpreter, Collections.emptyMap(), false));
  }

  /**
   * Validates the configuration and returns the process state for an already built command.
   * Validation is skipped when the application is headless. A RuntimeConfigurationWarning is
   * swallowed so warnings do not block the run, while any other RuntimeConfigurationException
   * becomes an ExecutionException whose message also names this configuration. Unsupported
   * ParaTest options only raise a notification, and the run still goes ahead.
   */
  public RunProfileState checkAndGetState(@NotNull ExecutionEnvironment env, @NotNull PhpCommandSettings command) throws ExecutionException {
    try {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        checkConfiguration();
      }
    }
    catch (RuntimeConfigurationWarning ignored) {
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(PhpBundle.message("0.for.1.run.configuration", e.getMessage(), getName()));
    }

    if (PhpUnitExecutionUtil.hasUnsupportedParaTestOptions(getProject(), getSettings().getTestRunnerSettings())) {
      showParaTestUnsupportedOptionNotification(true);
    }

    return getState(env, command);
  }

  /**
   * Wraps the command in a CommandLineState without further validation; callers that need checks
   * go through checkAndGetState. The command is only turned into a process when the state is
   * executed.
   */
  @NotNull
  public RunProfileState getState(@NotNull ExecutionEnvironment env, @NotNull PhpCommandSettings command) {
    return new CommandLineState(env) {
      @Override
      protected @NotNull ProcessHandler startProcess() throws ExecutionException {
        final GeneralCommandLine commandLine = command.createGeneralCommandLine(true);
        // Run configuration extensions patch the GeneralCommandLine here, before the process
        // handler is created, so their changes are part of the command that actually starts.
        PhpRunConfigurationExtensionsManager.getInstance().patchCommandLine(getRunConfiguration(), getRunnerSettings(), commandLine,
                                                                            getEnvironment().getRunner().getRunnerId(),
                                                                            getEnvironment().getExecutor());

        // The handler uses a pseudo-terminal when PtyCommandLine is enabled for the application.
        ProcessHandler processHandler = createProcessHandler(getProject(), command, PtyCommandLine.isEnabled(), commandLine);

        // Both listeners are attached before the handler is returned; ProcessTerminatedListener
        // adds the exit code message to the output when the process ends.
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);
        ProcessTerminatedListener.attach(processHandler, getProject());

        return processHandler;
      }

      @Override
      public @NotNull ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
        // The process is started before the console is built, because the console, the empty-suite
        // listener and the execution result all attach to this handler.
        ProcessHandler processHandler = startProcess();

        // ParaTest output gets a manual duration strategy either when the ParaTest executor is
        // used or when the settings ask for ParaTest, covering both ways such a run can be
        // launched.
        if (executor instanceof PhpParaTestExecutor || PhpUnitExecutionUtil.isUseParaTest(getProject(), getSettings().getTestRunnerSettings())) {
          forceManualDurationStrategy(processHandler);
        }

        // The console properties take the command's own path processor, so locations reported by a
        // remote interpreter are mapped back to local files.
        PhpUnitConsoleProperties properties = createTestConsoleProperties(executor, command.getPathProcessor());
        ConsoleView consoleView = PhpUnitExecutionUtil.createConsole(getProject(), processHandler, properties);
        // With invalid path arguments no empty-suite listener is registered, so an empty result
        // from such a run shows no PHPUnit setup hint.
        if (!command.hasInvalidPathArguments()) {
          notifyIfTestSuitIsEmpty(getProject(), consoleView, processHandler);
        }
        DefaultExecutionResult result = new DefaultExecutionResult(consoleView, processHandler);

        // The rerun action gets its test tree lazily through the model provider. The provider
        // reads the results viewer of an SMTRunnerConsoleView when asked and returns null for any
        // other console kind; ToggleAutoTestAction is registered next to it as a restart action.
        final PhpUnitRerunFailedTestsAction rerunFailedTestsAction = new PhpUnitRerunFailedTestsAction(consoleView, properties);
        rerunFailedTestsAction.setModelProvider(() -> {
          if (consoleView instanceof SMTRunnerConsoleView) {
            return ((SMTRunnerConsoleView)consoleView).getResultsViewer();
          }

          return null;
        });
        result.setRestartActions(rerunFailedTestsAction, new ToggleAutoTestAction());
        return result;
      }
    };
  }

  /**
   * Warns that tests ran without ParaTest because of unsupported options. With
   * disableParaTestAction set, the balloon offers an action that turns ParaTest off in this
   * configuration's settings. The "UnsupportedParaTestOption" do-not-ask key lets the user
   * suppress the balloon, and canShowFor is checked so a suppressed notification stays hidden.
   */
  public void showParaTestUnsupportedOptionNotification(boolean disableParaTestAction) {
    Notification notification = PhpUnitUtil.NOTIFICATION_GROUP.createNotification(
      PhpBundle.message("notification.title.paratest.doesn.t.support.filter.option"),
      PhpBundle.message("notification.content.tests.have.been.run.without.paratest"), NotificationType.WARNING);
    if (disableParaTestAction) {
      notification.addAction(new NotificationAction(PhpBundle.message("notification.content.disable.paratest")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
          // Changes the in-memory settings of this configuration, so the next command built from
          // them no longer uses ParaTest.
          getSettings().getTestRunnerSettings().setUseParaTest(false);
        }
      });
    }

    notification.setSuggestionType(true);
    notification.configureDoNotAskOption("UnsupportedParaTestOption",
                                         PhpBundle.message("notification.title.paratest.doesn.t.support.filter.option"));

    if (notification.canShowFor(getProject())) {
      notification.notify(getProject());
    }

  }

  // Injects a single manual duration strategy message before the first service message of the run
  private static void forceManualDurationStrategy(ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessListener() {
      // Per-handler flag: the injection happens at most once for each process handler the listener
      // is added to.
      private boolean isExecuted = false;

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        if (isExecuted)
          return;
        // Plain output that comes before the first TeamCity service message passes through
        // untouched; the injection is tied to the first text starting with "##teamcity[".
        if (event.getText().startsWith("##teamcity[")) {
          // The flag is set before notifyTextAvailable because the injected line is delivered to
          // the handler's listeners, this one included. Set afterwards, the injected text would
          // itself start with "##teamcity[" and trigger another injection endlessly.
          this.isExecuted = true;
          processHandler.notifyTextAvailable("##teamcity[enteredTheMatrix durationStrategy='MANUAL']", ProcessOutputTypes.STDOUT);
        }
      }
    });
  }

  /**
   * Registers a listener that warns after termination when no test was executed. It is set up only
   * for an SM test console, a resolvable interpreter, and when getOrCreateOnTheFlySettings gives
   * no PHPUnit settings for that interpreter; that call can itself create settings. At termination
   * the root proxy must report an empty suite with no tests reporter attached. A Composer project
   * that requires a PHPUnit package but lacks its vendor directory gets a Composer install
   * suggestion, and everything else gets a link to the test frameworks settings.
   */
  public void notifyIfTestSuitIsEmpty(@NotNull Project project, @NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    if (consoleView instanceof SMTRunnerConsoleView) {
      final PhpInterpreter interpreter = getInterpreter();
      if (interpreter != null) {
        final String name = interpreter.getName();
        final PhpUnitSettings phpUnitSettings = getOrCreateOnTheFlySettings(project, name, interpreter.isRemote());
        if (phpUnitSettings == null) {
          processHandler.addProcessListener(new ProcessAdapter() {
            @Override
            public void processTerminated(@NotNull ProcessEvent event) {
              SMTestRunnerResultsForm resultViewer = ((SMTRunnerConsoleView)consoleView).getResultsViewer();
              final AbstractTestProxy proxy = resultViewer.getRoot();

              if (proxy instanceof SMTestProxy.SMRootTestProxy) {
                if (((SMTestProxy.SMRootTestProxy)proxy).isEmptySuite() && !((SMTestProxy.SMRootTestProxy)proxy).isTestsReporterAttached()) {
                  final String title = PhpBundle.message("phpunit.not.tests.was.executed.title");
                  // The message names the remote interpreter, e.g. "php8" gives "'php8'
                  // interpreter", or for a local one the configuration name from
                  // PhpUnitSettings.LOCAL.
                  final String env = interpreter.isRemote() ? "'" + name + "' interpreter" : "'" + PhpUnitSettings.LOCAL + "' configuration";
                  final String message = PhpBundle.message("phpunit.not.tests.was.executed.message", env);
                  final ComposerDataService composerDataService = ComposerDataService.getInstance(project);
                  // The Composer branch needs all three conditions: a well-configured Composer
                  // config, a requires entry for one of PhpUnitFrameworkType's package names, and
                  // a missing vendor directory.
                  if (composerDataService.isConfigWellConfigured()
                      && ComposerConfigUtils.findRequiresDirectiveValue(composerDataService.getConfigFile(), PhpUnitFrameworkType
                                                                          .getInstance().getComposerPackageNames(),
                                                                        true) != null
                      && !ComposerLibraryService.getInstance(project).vendorDirExists()) {
                    PhpUnitUtil.NOTIFICATION_GROUP
                      .createNotification(title, PhpBundle.message("validation.vendor.doesnt.exit"), NotificationType.WARNING)
                      .addAction(new ComposerInstallAction()).addAction(
                      NotificationAction.createSimpleExpiring(PhpBundle.message("action.run.composer.install.text"), () -> {
                        new ComposerInstallAction().act(project, composerDataService.getConfigFile(), "phpunit.not.configured");
                      })).setSuggestionType(true).notify(project);
                  }
                  else {
                    PhpUnitUtil.NOTIFICATION_GROUP.createNotification(title, message, NotificationType.WARNING).
                      setListener((notification, e) -> {
                        // Only an activated hyperlink opens the settings; hover enter and exit
                        // events are ignored.
                        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                          // Without local PHPUnit settings the configurable is opened on settings
                          // produced by PhpUnitComposerConfig.updateSettings; otherwise it edits
                          // the existing local settings.
                          if (PhpUnitSettingsManager.getInstance(project).getLocalSettings() == null) {
                            PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project,
                                                                                                  new PhpUnitComposerConfig()
                                                                                                    .updateSettings(project, null,
                                                                                                                    false)));
                          }
                          else {
                            PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project, PhpUnitSettingsManager
                              .getInstance(project).getLocalSettings()));
                          }
                        }
                      }).setSuggestionType(true).notify(project);
                  }
                }
              }
            }
          });
        }
      }
    }
  }

  /**
   * Console properties for when no command is at hand. For a remote interpreter a path mapper is
   * requested from the remote interpreter manager. If the manager is absent, or mapping detection
   * throws (logged only at info level), the local path processor is used instead.
   */
  @Override
  public @NotNull PhpUnitConsoleProperties createTestConsoleProperties(@NotNull Executor executor) {
    PhpCommandLinePathProcessor pathProcessor = null;

    final PhpInterpreter interpreter = getInterpreter();

    if (interpreter != null && interpreter.isRemote()) {
      final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();

      if (remoteInterpreterManager != null) {
        try {
          pathProcessor = remoteInterpreterManager.createPathMapper(getProject(), interpreter.getPhpSdkAdditionalData());
        }
        catch (ExecutionException e) {
          LOG.info("Can not detect path mappings for selected interpreter: '" + interpreter.getName() + "'");
        }
      }
    }

    return createTestConsoleProperties(executor, pathProcessor == null ? PhpCommandLinePathProcessor.LOCAL : pathProcessor);
  }

  /**
   * Builds the location provider from the processor's path mapper, so test locations in the
   * console resolve through the same mapping the command uses.
   */
  public @NotNull PhpUnitConsoleProperties createTestConsoleProperties(Executor executor, @NotNull PhpCommandLinePathProcessor processor) {
    final PhpPathMapper pathMapper = processor.createPathMapper(getProject());
    final PhpUnitQualifiedNameLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(pathMapper);
    return new PhpUnitConsoleProperties(this, executor, locationProvider, true);
  }

  /**
   * Validates in a fixed order and stops at the first RuntimeConfigurationError. The order is:
   * command line and interpreter settings, then the scope's target, then the alternative
   * configuration, bootstrap and ParaTest paths, then, for a local interpreter, the files named in
   * the project's PHPUnit settings. Errors about project settings carry an action from
   * PhpTestFrameworksConfigurable that opens the PHPUnit configuration.
   */
  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final Project project = getProject();
    PhpUnitRunConfigurationSettings settings = getSettings();
    PhpInterpreter interpreter = getInterpreter();

    PhpRunUtil.checkCommandLineSettings(project, settings.getCommandLineSettings(), settings.getCommandLineSettings().getInterpreterSettings().getInterpreterName());

    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

    // Looking up PHPUnit settings here may create them for the interpreter as a side effect of
    // validation. With no interpreter the value is null, so an XML run without its own
    // configuration file fails and the local settings checks below are skipped.
    PhpUnitSettings phpUnitConfiguration =
      interpreter != null ? getOrCreateOnTheFlySettings(project, interpreter.getName(), interpreter.isRemote()) : null;
    switch (testRunnerSettings.getScope()) {
      case Directory:
        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory"));
        }
        break;
      case Class: {
        PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (file == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "File"));
        }

        // Class resolution needs indexes, so in dumb mode only the file's existence is checked and
        // the class and method checks wait for a later validation.
        if (!DumbService.getInstance(project).isDumb()) {
          getAndCheckClass(testRunnerSettings.getClassName(), file, project);
        }
        break;
      }
      case Method: {
        final PsiFile file = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());

        if (file == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "File"));
        }

        if (!DumbService.getInstance(project).isDumb()) {
          final PhpClass phpClass = getAndCheckClass(testRunnerSettings.getClassName(), file, project);
          getAndCheckMethod(testRunnerSettings.getMethodName(), phpClass);
        }
        break;
      }
      // An XML scope run needs a configuration file from somewhere: the run's alternative file, or
      // a default file enabled in the PHPUnit settings.
      case XML:
        if (!testRunnerSettings.isUseAlternativeConfigurationFile() &&
            (phpUnitConfiguration == null || !phpUnitConfiguration.isUseConfigurationFile())) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.press.fix.project.configuration", "Default Configuration file", "PHPUnit"),
                                              PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance(), interpreter));
        }
        break;
      // A pattern run needs at least one pattern and a base that exists as either a directory or a
      // file.
      case Pattern:
        if (testRunnerSettings.getTestPatterns().isEmpty()) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.test.no.test.patterns"));
        }

        if (PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath()) == null && PhpRunUtil.findFile(testRunnerSettings.getFilePath()) == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "File/Directory"));
        }
        break;
    }
    // The alternative configuration file is checked in every scope; an empty path and an invalid
    // path give different messages.
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      final String configFile = testRunnerSettings.getConfigurationFilePath();
      if (StringUtil.isEmpty(configFile)) {
        throw new RuntimeConfigurationError(PhpBundle
                                              .message("validation.value.path.to.value.should.be.specified", "configuration file",
                                                       "\"Use alternative configuration file\" field"));
      }
      else {
        if (!PhpRunUtil.isValidFilePath(configFile)) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.is.invalid", "configuration file",
                                                                "\"Use alternative configuration file\" field"));
        }
      }
    }
    if (testRunnerSettings.isUseAlternativeBootstrapFile()) {
      final String bootstrapFile = testRunnerSettings.getBootstrapFilePath();
      if (StringUtil.isEmpty(bootstrapFile)) {
        throw new RuntimeConfigurationError(PhpBundle
                                              .message("validation.value.path.to.value.should.be.specified", "bootstrap file",
                                                       "\"Use alternative bootstrap file\" field"));
      }
      else {
        if (!PhpRunUtil.isValidFilePath(bootstrapFile)) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.is.invalid", "bootstrap file",
                                                                "\"Use alternative bootstrap file\" field"));
        }
      }
    }

    // With ParaTest enabled the binary path must be set and valid; fillTestArguments later
    // requires it to be non-null.
    if (testRunnerSettings.isUseParaTest()) {
      final String paraTestBinary = testRunnerSettings.getParaTestPath();
      if (StringUtil.isEmpty(paraTestBinary)) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.should.be.specified", "ParaTest binary",
                                                              "\"Use ParaTest\" field"));
      }
      else if (!PhpRunUtil.isValidFilePath(paraTestBinary)) {
        throw new RuntimeConfigurationError(PhpBundle.message("validation.value.path.to.value.is.invalid", "ParaTest binary",
                                                              "\"Use ParaTest\" field"));
      }
    }

    // Paths from the project's PHPUnit settings are checked only for a local interpreter; for a
    // remote one they are not checked here.
    if (interpreter != null && !interpreter.isRemote() && phpUnitConfiguration != null) {
      if (phpUnitConfiguration.isUseConfigurationFile() &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getConfigurationFilePath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.path.to.value.is.invalid.press.fix.project.configuration", "configuration file",
                            "\"Default Configuration file\" field", "PHPUnit"),
          PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance(), interpreter)
        );
      }
      // The default bootstrap file from the PHPUnit settings is checked only when the run does not
      // use its own alternative bootstrap file.
      if (!testRunnerSettings.isUseAlternativeBootstrapFile() && phpUnitConfiguration.isUseBootstrapFile() &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getBootstrapFilePath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Bootstrap file"),
          PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance(), interpreter)
        );
      }
      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getCustomLoaderPath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Custom loader"),
          PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance(), interpreter)
        );
      }
      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.PHPUNIT_PHAR &&
          !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getPhpUnitPharPath())) {
        throw new RuntimeConfigurationError(
          PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "phpunit.phar"),
          PhpTestFrameworksConfigurable.createFix(project, PhpUnitFrameworkType.getInstance(), interpreter)
        );
      }
    }
  }

  /**
   * Looks up PHPUnit settings without creating any. Remote interpreters are keyed by the
   * "label.interpreter" message formatted with the interpreter name, and local interpreters share
   * the single local settings.
   */
  @Nullable
  public static PhpUnitSettings getPhpUnitSettings(@NotNull final Project project,
                                                   @NotNull final String interpreterName,
                                                   boolean isRemote) {
    final PhpUnitSettingsManager manager = PhpUnitSettingsManager.getInstance(project);
    return isRemote ? manager.getSettingsByName(PhpBundle.message("label.interpreter", interpreterName)) : manager.getLocalSettings();
  }

  /**
   * Like getPhpUnitSettings, but when nothing is found and local settings exist, settings are
   * created through getOrCreateByInterpreter for the interpreter found by name. If no local
   * settings exist either, null is returned and nothing is created.
   */
  @Nullable
  public static PhpUnitSettings getOrCreateOnTheFlySettings(@NotNull final Project project,
                                                            @NotNull final String interpreterName,
                                                            boolean isRemote) {
    PhpUnitSettings settings = getPhpUnitSettings(project, interpreterName, isRemote);
    if (settings == null && PhpUnitSettingsManager.getInstance(project).getLocalSettings() != null) {
      settings = PhpUnitSettingsManager.getInstance(project).getOrCreateByInterpreter(
        PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName), true);
    }
    return settings;
  }

  /**
   * The extension manager wraps the editor. The supplier reads the editor's selected interpreter
   * each time it is called, so extension panels follow an interpreter choice that has not been
   * saved yet.
   */
  @Override
  public @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    PhpUnitRunConfigurationEditor editor = new PhpUnitRunConfigurationEditor(getProject());
    return PhpRunConfigurationExtensionsManager.getInstance().addExtensionEditor(editor, this, () -> editor.getInterpreter());
  }

  @Override
  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  /**
   * Derives the default name from the scope: Directory and XML use the last path segment, Class
   * uses the short class name, and Method adds "." and the method name. For Pattern the first
   * pattern's method name is used, or its short class name when the method is empty; with three
   * patterns the bundle text receives that name and the count 2. Null values are replaced by empty
   * strings before the path and name helpers see them.
   */
  @Override
  public String suggestedName() {
    final PhpUnitTestRunnerSettings testRunnerSettings = getSettings().getTestRunnerSettings();
    String name = null;
    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        name = PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));
        break;
      case Class:
        name = PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName()));
        break;
      case Method:
        final String shortName = PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName()));
        name = shortName + "." + StringUtil.notNullize(testRunnerSettings.getMethodName());
        break;
      case XML:
        name = PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getConfigurationFilePath()));
        break;
      case Pattern:
        final List<PhpUnitTestPattern> patterns = testRunnerSettings.getTestPatterns();

        final PhpUnitTestPattern testPattern = ContainerUtil.getFirstItem(patterns);
        if (testPattern == null) {
          name = PhpBundle.message("phpunit.config.empty.pattern");
        }
        else {
          String firstName = testPattern.getMethodName();
          if (StringUtil.isEmpty(firstName)) {
            firstName = PhpLangUtil.toShortName(testPattern.getClassFqn());
          }
          if (patterns.size() > 1) {
            name = TestRunnerBundle.message("test.config.first.pattern.and.few.more", firstName, patterns.size() - 1);
          }
          else {
            name = firstName;
          }
        }
        break;
    }
    return name;
  }

  /**
   * Shortens method names for action labels: a name shorter than 20 characters is used as is, and
   * a longer one keeps its first 20 characters followed by "...". A 25-character name becomes 20
   * characters plus "...", and a name of exactly 20 characters also gains "...". Other scopes, or
   * a method scope with no name, fall back to the base class.
   */
  @Override
  @Nullable
  public String getActionName() {
    final PhpUnitTestRunnerSettings testRunnerSettings = getSettings().getTestRunnerSettings();
    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    if (scope == PhpUnitTestRunnerSettings.Scope.Method && StringUtil.isNotEmpty(testRunnerSettings.getMethodName())) {
      return testRunnerSettings.getMethodName().length() < 20
             ? testRunnerSettings.getMethodName()
             : testRunnerSettings.getMethodName().substring(0, 20) + "...";
    }
    return super.getActionName();
  }

  /**
   * Builds the command from this configuration's own settings with an empty argument list.
   */
  public PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter, @NotNull Map<String, String> envParameters, boolean enableDebug) throws ExecutionException {
    return createCommand(interpreter, getSettings(), envParameters, new SmartList<String>(), enableDebug);
  }

  /**
   * Creates the base interpreter command, with debugging started when enableDebug is set, and then
   * adds the PHPUnit parts through fillTestArguments.
   */
  public PhpCommandSettings createCommand(@NotNull PhpInterpreter interpreter, @NotNull PhpUnitRunConfigurationSettings settings,
                                          @NotNull Map<String, String> envParameters, @NotNull List<String> arguments, boolean enableDebug) throws ExecutionException {
    final Project project = getProject();
    final PhpCommandSettings command = new PhpCommandSettingsBuilder(project, interpreter).loadAndStartDebug(enableDebug).build();

    // A debugged ParaTest run forwards the debug options in a single --passthru-php argument,
    // joined by spaces, so the PHP processes ParaTest starts receive them too. No argument is
    // added when there are no debug options.
    if (PhpUnitExecutionUtil.isUseParaTest(project, settings.getTestRunnerSettings()) && enableDebug) {
      Collection<String> options = PhpCommandSettingsBuilder.getDebugOptions(true, getProject(), getInterpreter());
      if (!options.isEmpty()) {
        command.addArgument("--passthru-php=" + StringUtil.join(options, " "));
      }
    }

    return fillTestArguments(interpreter, command, settings, envParameters, arguments);
  }

  /**
   * Completes a command for a PHPUnit run. The order is: find the executable, get its version,
   * import command line settings and working directory, add the ParaTest binary, pick the script,
   * add load-method and caller environment variables, add the test runner arguments, then the
   * --teamcity and cache-file options. A version after the printer change runs the executable
   * itself with --teamcity, while an older or unknown version runs the helper script.
   */
  public @NotNull PhpCommandSettings fillTestArguments(@NotNull PhpInterpreter interpreter,
                                                       @NotNull PhpCommandSettings command,
                                                       @NotNull PhpUnitRunConfigurationSettings settings,
                                                       @NotNull Map<String, String> envParameters,
                                                       @NotNull List<String> arguments) throws ExecutionException {
    Project project = getProject();
    // The settings lookup uses the command's remote flag, while the executable path is resolved
    // with the interpreter's.
    final PhpUnitSettings phpUnitSettings = getOrCreateOnTheFlySettings(project, interpreter.getName(), command.isRemote());
    String executable = findPathToExecutable(phpUnitSettings, interpreter.isRemote());

    PhpUnitVersion version = null;
    // Without an executable, e.g. for load methods other than phar or custom loader, the version
    // stays null and the helper script is used.
    if (executable != null) {
      String cachedVersion = PhpTestFrameworkVersionCache.getCache(project, phpUnitSettings);
      // Version detection starts a process, so it is only attempted off the event dispatch thread
      // when nothing is cached. On that thread with no cached version, PhpUnitVersion.create
      // receives null.
      if (cachedVersion == null && !SwingUtilities.isEventDispatchThread()) {
        try {
          version = PhpUnitVersionDetector.getInstance().getVersion(project, interpreter, executable);
          // The detected version is cached per PHPUnit settings, so later builds, including those
          // on the event dispatch thread, can use it. A failed detection is logged and leaves the
          // version null, which falls back to the helper script.
          PhpTestFrameworkVersionCache.setCache(project, phpUnitSettings, version.getVersion());
        }
        catch (ExecutionException e) {
          LOG.warn("Cannot detect PHPUnit version by " + executable, e);
        }
      }
      else {
        version = PhpUnitVersion.create(cachedVersion);
      }
    }
    command.importCommandLineSettings(settings.getCommandLineSettings(), getWorkingDirectory(settings));

    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    final boolean useParaTest = PhpUnitExecutionUtil.isUseParaTest(project, testRunnerSettings);
    if (useParaTest) {
      // The ParaTest binary is added as a path option ahead of the script; Objects.requireNonNull
      // throws if ParaTest is in use but no path is stored.
      command.addPathOption(Objects.requireNonNull(testRunnerSettings.getParaTestPath()));
    }

    boolean isNewPhpUnit = version != null && version.isAfterPrinterChange();

    if (isNewPhpUnit) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("PHPUnit " + version.getVersion() + " was detected. Execute tests with " + executable);
      }
      // The executable is set as the script, so the interpreter runs PHPUnit itself rather than
      // the helper.
      command.setScript(executable, false);
    }
    else {
      // Older or unknown versions run the helper script; an empty helper path aborts the build
      // with an ExecutionException.
      String script = getPathToScript(project, command);
      if (StringUtil.isEmpty(script)) {
        final String message = PhpBundle.message("php.interpreter.base.configuration.interpreter.is.invalid", "PHPUnit tests", "PHPUnit");
        throw new ExecutionException(message);
      }
      command.setScript(script, false);
    }

    // Load-method environment variables need PHPUnit settings; the detected version string, when
    // known, is passed along for the phar case.
    if (phpUnitSettings != null) {
      fillPhpUnitConfigurationSettings(project, phpUnitSettings, command, version == null ? null : version.getVersion());
    }

    // Caller-supplied environment variables are added after the load-method ones.
    command.addEnvs(envParameters);


    // The test runner arguments are filled with read access; runInReadAction avoids starting a new
    // read action when one is already held.
    runInReadAction(() -> PhpUnitExecutionUtil.fillPhpUnitTestRunnerArguments(project, testRunnerSettings, arguments, command, phpUnitSettings));

    // --teamcity is appended after the test arguments, only for directly executed PHPUnit, so its
    // output uses the service message format the SM console reads.
    if (isNewPhpUnit) {
      command.addArgument("--teamcity");
    }

    // The result cache option needs a version that supports it and a run without ParaTest, and it
    // is added only when isConfigFileUsed reports no configuration file.
    final boolean addPhpCacheFileOption = version != null && version.isAfterCacheFileOptionAdded() && !useParaTest;
    if (addPhpCacheFileOption && !isConfigFileUsed(testRunnerSettings)) {
      addOptionForPhpUnitCacheFile(command, project);
    }

    return command;
  }

  /**
   * Runs the action directly when read access is already allowed on the current thread, and inside
   * runReadAction otherwise.
   */
  private static void runInReadAction(Runnable r) {
    if (ApplicationManager.getApplication().isReadAccessAllowed()) {
      r.run();
    }
    else {
      ApplicationManager.getApplication().runReadAction(r);
    }
  }

  /**
   * The cache path is built from the project base path, e.g. "/home/p" gives
   * "/home/p/.phpunit.result.cache". It is then mapped by the command's path processor, so a
   * remote run receives the corresponding remote path. A --cache-result-file argument already
   * present, such as one from the test arguments, takes precedence and nothing is added.
   */
  private static void addOptionForPhpUnitCacheFile(@NotNull PhpCommandSettings command, @NotNull Project project) {
    String pathToCaches = project.getBasePath();
    String pathToCachesFile = pathToCaches + "/" + PHPUNIT_CACHE_RESULT_FILENAME;
    String targetPathToCachesFile = command.getPathProcessor().process(pathToCachesFile);
    if (!wasOptionConfiguredInCommand(command, "--cache-result-file=")) {
      command.addArgument("--cache-result-file=" + targetPathToCachesFile);
    }
  }

  /**
   * Matches an option by the text before the first "=" in each argument, after removing a trailing
   * "=" from the option. "--cache-result-file=/tmp/x" and a bare "--cache-result-file" both match
   * "--cache-result-file=".
   */
  private static boolean wasOptionConfiguredInCommand(@NotNull PhpCommandSettings command, @NotNull String option) {
    final List<String> args = command.getArguments();
    option = StringUtil.trimEnd(option, "=");
    for (String arg : args) {
      String[] split = arg.split("=");
      if (split[0].equals(option)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A configuration file counts as used when the alternative-file flag is set, or when a
   * configuration path is stored at all, even with the flag off.
   */
  private static boolean isConfigFileUsed(@NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
    return testRunnerSettings.isUseAlternativeConfigurationFile() || StringUtil.isNotEmpty(testRunnerSettings.getConfigurationFilePath());
  }

  /**
   * Parent directory of the stored configuration file path, or null when no path is stored.
   */
  private static @Nullable String getStringPathToConfigFileDir(@NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
    final String configFilePath = testRunnerSettings.getConfigurationFilePath();
    if (configFilePath == null) {
      return null;
    }
    return PathUtil.getParentPath(configFilePath);
  }

  private static @Nullable String getWorkingDirectory(@NotNull PhpUnitRunConfigurationSettings settings) {
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    final String configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    // An explicit configuration file in use decides the working directory, taking priority over the
    // scope. Otherwise the directory itself or the test file's parent is used, and other scopes
    // return null.
    if (testRunnerSettings.isUseAlternativeConfigurationFile() && !StringUtil.isEmptyOrSpaces(configurationFilePath)) {
      return PathUtil.getParentPath(configurationFilePath);
    }

    PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        String directoryPath = testRunnerSettings.getDirectoryPath();
        if (!StringUtil.isEmptyOrSpaces(directoryPath)) {
          // The selected directory itself is used. For example, "/p/tests" yields "/p/tests".
          return directoryPath;
        }
        break;
      case Class:
      case Method:
        String filePath = testRunnerSettings.getFilePath();
        if (!StringUtil.isEmptyOrSpaces(filePath)) {
          // Class and method runs start in the test file's folder, e.g. "/p/tests/FooTest.php"
          // gives "/p/tests".
          return PathUtil.getParentPath(filePath);
        }
        break;
    }
    // XML and Pattern scopes without an alternative configuration file, and blank paths in the
    // other scopes, leave the working directory undetermined here.
    return null;
  }

  /**
   * Finds the PHPUnit program whose version is checked; the phar load method returns the stored
   * phar path. A custom loader path is resolved relative to the loader's folder:
   * "/p/vendor/autoload.php" leads to "/p/vendor/phpunit/phpunit/phpunit", falling back locally to
   * "/p/vendor/bin/phpunit" when the first file is absent. Remote interpreters get the first path
   * with forward slashes and no existence check. Other load methods, an empty loader path, or
   * missing settings give null.
   */
  private static @Nullable String findPathToExecutable(@Nullable PhpUnitSettings settings, boolean isRemote) {
    if (settings != null) {
      if (settings.getLoadMethod() == PhpUnitSettings.LoadMethod.PHPUNIT_PHAR) {
        return settings.getPhpUnitPharPath();
      }
      if (settings.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER) {
        final String loader = settings.getCustomLoaderPath();
        if (StringUtil.isNotEmpty(loader)) {
          final String directory = PathUtil.getParentPath(loader);
          final String fullExePath = FileUtil.join(directory, "phpunit", "phpunit", "phpunit");
          if (isRemote) {
            return FileUtil.toSystemIndependentName(fullExePath);
          }
          VirtualFile binary = PhpRunUtil.findFile(fullExePath);
          if (binary == null) {
            binary = PhpRunUtil.findFile(FileUtil.join(directory, "bin", "phpunit"));
          }
          return binary == null ? null : binary.getPath();
        }
      }
    }

    return null;
  }

  /**
   * Passes the load method on through environment variables: the custom loader path, or the phar
   * path plus the version when one is known. Other load methods add nothing here.
   */
  private static void fillPhpUnitConfigurationSettings(@NotNull Project project, @NotNull PhpUnitSettings phpUnitConfiguration, @NotNull PhpCommandSettings command,
                                                       @Nullable String version) {
    switch (phpUnitConfiguration.getLoadMethod()) {
      case CUSTOM_LOADER:
        command.addEnv("IDE_PHPUNIT_CUSTOM_LOADER",
                       StringUtil.notNullize(phpUnitConfiguration.getCustomLoaderPath()));
        break;
      case PHPUNIT_PHAR:
        String pathToPhar = StringUtil.notNullize(phpUnitConfiguration.getPhpUnitPharPath());
        command.addEnv("IDE_PHPUNIT_PHPUNIT_PHAR", pathToPhar);
        if (StringUtil.isNotEmpty(version)) {
          command.addEnv("IDE_PHPUNIT_VERSION", version);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Resolves the helper script used for older PHPUnit versions. A remote command asks the helpers
   * manager of its SDK data for "phpunit.php"; a null remote interpreter manager and an
   * interrupted lookup both end in an ExecutionException. Local commands use the path of the
   * bundled helper script file.
   */
  private static @Nullable String getPathToScript(@NotNull Project project, @NotNull PhpCommandSettings command) throws ExecutionException {
    if (command.isRemote()) {
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager == null) {
        throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
      }
      try {
        PhpSdkAdditionalData data = command.getAdditionalData();
        assert data != null;
        return PhpSdkHelpersManager.getHelpersManager(data).getHelperScript(project, "phpunit.php", null);
      }
      catch (InterruptedException e) {
        throw new ExecutionException(e);
      }
    }
    return PhpUnitExecutionUtil.getPhpUnitHelperScriptFile().getPath();
  }

  /**
   * Registers the five stored paths with the base class's refactoring support, so it can rewrite
   * them when the referenced file or directory changes. Each accessor reads and writes the live
   * test runner settings, and the list matches the paths converted during serialization.
   */
  @Override
  protected @NotNull List<PhpRefactoringListenerRunConfiguration.PhpRefValue<String>> getPathsToUpdate() {
    final List<PhpRefactoringListenerRunConfiguration.PhpRefValue<String>> paths = super.getPathsToUpdate();
    paths.add(new PhpRefactoringListenerRunConfiguration.PhpRefValue<String>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getTestRunnerSettings().getDirectoryPath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getTestRunnerSettings().setDirectoryPath(newValue);
      }
    });
    paths.add(new PhpRefactoringListenerRunConfiguration.PhpRefValue<String>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getTestRunnerSettings().getFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getTestRunnerSettings().setFilePath(newValue);
      }
    });
    paths.add(new PhpRefactoringListenerRunConfiguration.PhpRefValue<String>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getTestRunnerSettings().getConfigurationFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getTestRunnerSettings().setConfigurationFilePath(newValue);
      }
    });
    paths.add(new PhpRefactoringListenerRunConfiguration.PhpRefValue<String>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getTestRunnerSettings().getBootstrapFilePath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getTestRunnerSettings().setBootstrapFilePath(newValue);
      }
    });
    paths.add(new PhpRefactoringListenerRunConfiguration.PhpRefValue<String>() {
      @Override
      public @Nullable String getValue() {
        return getSettings().getTestRunnerSettings().getParaTestPath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().getTestRunnerSettings().setParaTestPath(newValue);
      }
    });
    return paths;
  }

  @Override
  protected boolean showVerboseOutput() {
    return false;
  }

  /**
   * Returns a rename listener only when the refactored element is a PHP class or method matching
   * one of the targets the settings point at. ClassAndMethodData.equals ignores the method on a
   * side whose method is null. Refactoring a class therefore also matches a method-scope or
   * pattern entry for a method of that class in the same file.
   */
  @Override
  protected @Nullable RefactoringElementListener getRefactoringPsiElementListener(@NotNull PsiElement oldElement) {
    final ClassAndMethodData oldCam = getClassAndMethodData(oldElement);
    final PhpUnitTestRunnerSettings settings = getSettings().getTestRunnerSettings();
    return oldCam != null && getClassAndMethodData(getSettings().getTestRunnerSettings()).stream()
      .anyMatch(settingsCam -> oldCam.equals(settingsCam))
           ? new PhpUnitTestElementRenamedListener(oldCam, settings) : null;
  }

  /**
   * Lists the targets of the current scope: one entry for Class (without method) and Method
   * scopes, and one per pattern for Pattern scope. Directory and XML give none, so they never get
   * a rename listener.
   */
  private static @NotNull Collection<ClassAndMethodData> getClassAndMethodData(@NotNull PhpUnitTestRunnerSettings settings) {
    final PhpUnitTestRunnerSettings.Scope scope = settings.getScope();
    if (scope == PhpUnitTestRunnerSettings.Scope.Class) {
      return Collections
        .singletonList(new ClassAndMethodData(StringUtil.notNullize(settings.getClassName()), null,
                                              StringUtil.notNullize(settings.getFilePath())));
    }
    else if (scope == PhpUnitTestRunnerSettings.Scope.Method) {
      return Collections
        .singletonList(new ClassAndMethodData(StringUtil.notNullize(settings.getClassName()), settings.getMethodName(),
                                              StringUtil.notNullize(settings.getFilePath())));
    }
    else if (scope == PhpUnitTestRunnerSettings.Scope.Pattern) {
      return ContainerUtil.map(settings.getTestPatterns(), pattern -> new ClassAndMethodData(pattern.getClassFqn(), pattern.getMethodName(),
                                                                                             StringUtil.notNullize(pattern.getContainingFileAbsolutePath())));
    }
    return Collections.emptyList();
  }

  /**
   * Describes a PHP class or method element, using the containing class for a method. Other
   * elements, and elements without a class FQN, give null; the path is the presentable URL of the
   * element's virtual file.
   */
  private static @Nullable ClassAndMethodData getClassAndMethodData(@NotNull PsiElement element) {
    if (!(element instanceof PhpClass) && !(element instanceof Method)) {
      return null;
    }
    final PhpClass aClass = element instanceof PhpClass ? (PhpClass)element : ((Method)element).getContainingClass();
    final String classFQN = aClass != null ? aClass.getPresentableFQN() : null;
    final Method method = element instanceof Method ? (Method)element : null;
    final String methodName = method != null ? method.getName() : null;
    return classFQN != null ? new ClassAndMethodData(classFQN, methodName,
                                                     element.getContainingFile().getVirtualFile().getPresentableUrl()) : null;
  }

  /**
   * Checks in order that the method name is not blank, that findMethodByName finds it in the
   * class, and that PhpUnitUtil accepts it as a test method. Each failure has its own message.
   */
  private static void getAndCheckMethod(@Nullable String methodName, @NotNull PhpClass testClass) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(methodName)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.name.empty"));
    }
    final Method method = testClass.findMethodByName(methodName);
    if (method == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.not.found", methodName, testClass.getName()));
    }
    if (!PhpUnitUtil.isTestMethod(testClass, method)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.not.test.method", methodName, testClass.getName()));
    }
  }

  /**
   * A null class name, a class not found in the file, and a class that is not a test class all
   * give the same "Test class" error.
   */
  private static @NotNull PhpClass getAndCheckClass(@Nullable String classFQN, @NotNull PsiFile file, @NotNull Project project)
    throws RuntimeConfigurationError {
    PhpClass phpClass;
    if (classFQN != null && (phpClass = PhpUnitUtil.findClassByFQNInFile(classFQN, file, project)) != null &&
        PhpUnitUtil.isTestClass(phpClass)) {
      return phpClass;
    }
    throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Test class"));
  }

  /**
   * A name in the settings takes precedence: if no interpreter has that name the result is null,
   * not the project default. Only an unset name falls back to the project's interpreter.
   */
  @Override
  public @Nullable PhpInterpreter getInterpreter() {
    String interpreterName = getSettings().getCommandLineSettings().getInterpreterSettings().getInterpreterName();
    if (interpreterName != null) {
      return PhpInterpretersManagerImpl.getInstance(getProject()).findInterpreter(interpreterName);
    }
    return PhpProjectConfigurationFacade.getInstance(getProject()).getInterpreter();
  }

  /**
   * Keeps the class and method data from before a refactoring and writes the new class, method and
   * file into the run settings once it completes. The data after the refactoring is remembered so
   * an undo can write the old values back.
   */
  private static class PhpUnitTestElementRenamedListener extends UndoRefactoringElementAdapter {
    private final ClassAndMethodData myCamBeforeRefactoring;
    private final PhpUnitTestRunnerSettings mySettings;
    private @Nullable ClassAndMethodData myCamAfterRefactoring;

    PhpUnitTestElementRenamedListener(ClassAndMethodData camBeforeRefactoring, PhpUnitTestRunnerSettings settings) {
      myCamBeforeRefactoring = camBeforeRefactoring;
      mySettings = settings;
    }

    @Override
    protected void refactored(@NotNull PsiElement element, @Nullable String oldQualifiedName) {
      // A non-null old qualified name marks an undo; only a forward refactoring records the
      // post-refactoring data.
      final boolean isUndoAction = oldQualifiedName != null;
      if (!isUndoAction) {
        myCamAfterRefactoring = getClassAndMethodData(element);
      }
      // On undo the roles swap: the recorded after-data becomes the value to replace, and the
      // before-data is written back.
      final ClassAndMethodData oldCam = isUndoAction ? myCamAfterRefactoring : myCamBeforeRefactoring;
      final ClassAndMethodData cam = isUndoAction ? myCamBeforeRefactoring : myCamAfterRefactoring;
      // Nothing changes when the target data is missing, e.g. an undo before any forward
      // refactoring or an element that no longer resolves to a class.
      if (cam == null) {
        return;
      }
      mySettings.setClassName(cam.getClassName());
      // A class-only refactoring carries no method name, so the stored method name is kept.
      if (cam.getMethodName() != null) {
        mySettings.setMethodName(cam.getMethodName());
      }
      // In Pattern scope the test patterns are rewritten instead of the file path. Whether the
      // base path equalled the patterns' common path must be read before the patterns change,
      // because afterwards the common path is already the new one.
      if (mySettings.getScope() == PhpUnitTestRunnerSettings.Scope.Pattern) {

        boolean customBasePathNotUsed = isCustomBasePathNotUsed();

        updateTestPatterns(oldCam, cam);

        // Only a base path that matched the patterns' common path follows them; a base path the
        // user set differently is left alone.
        if (customBasePathNotUsed) {
          VirtualFile common = PhpUnitTestRunnerConfigurationEditor.getCommonFileOrDirectory(mySettings.getTestPatterns());
          PhpUnitTestRunnerConfigurationEditor.setCommonPath(mySettings, common);
        }
      }
      else {
        mySettings.setFilePath(cam.getFilePath());
      }
    }

    /**
     * True when the stored directory, or file when the common item is a file, equals the common
     * file or directory of the current patterns. Without a common item the result is false.
     */
    private boolean isCustomBasePathNotUsed() {
      VirtualFile common = PhpUnitTestRunnerConfigurationEditor.getCommonFileOrDirectory(mySettings.getTestPatterns());
      if (common == null) {
        return false;
      }
      return common.isDirectory() ? FileUtil.pathsEqual(common.getPath(), mySettings.getDirectoryPath())
                                  : FileUtil.pathsEqual(common.getPath(), mySettings.getFilePath());
    }

    private void updateTestPatterns(ClassAndMethodData oldCam, ClassAndMethodData newCam) {
      List<PhpUnitTestPattern> testPatterns = ContainerUtil.map(mySettings.getTestPatterns(), pattern -> updatePattern(pattern, oldCam, newCam));
      mySettings.setTestPatterns(testPatterns);
    }

    /**
     * Replaces class FQN, method name and file path independently, each wherever the pattern's
     * value equals the old data, and keeps the data set. A pattern for another class in a moved
     * file therefore keeps its class but gets the new path.
     */
    private static @NotNull PhpUnitTestPattern updatePattern(@NotNull PhpUnitTestPattern pattern, @NotNull ClassAndMethodData oldCam,
                                                             @NotNull ClassAndMethodData newCam) {
      String fqn = StringUtil.equals(pattern.getClassFqn(), oldCam.myClassFQN) ? newCam.myClassFQN : pattern
        .getClassFqn();
      String methodName = StringUtil.equals(pattern.getMethodName(), oldCam.myMethodName) ? newCam.myMethodName : pattern.getMethodName();

      String path = StringUtil.equals(pattern.getContainingFileAbsolutePath(), oldCam.myFilePath) ? newCam.myFilePath : pattern
        .getContainingFileAbsolutePath();
      return new PhpUnitTestPattern(fqn, methodName, path, pattern.getDataSet());
    }
  }

  /**
   * Immutable target of a run (class FQN, optional method name, file path), compared when deciding
   * whether a refactoring concerns this configuration.
   */
  private static class ClassAndMethodData {
    private final @NotNull String myClassFQN;
    private final @Nullable String myMethodName;
    private final @NotNull String myFilePath;

    ClassAndMethodData(@NotNull String classFQN, @Nullable String methodName, @NotNull String filePath) {
      myClassFQN = classFQN;
      myMethodName = methodName;
      myFilePath = filePath;
    }

    public @NotNull String getClassName() {
      return myClassFQN;
    }

    public @Nullable String getMethodName() {
      return myMethodName;
    }

    public @NotNull String getFilePath() {
      return myFilePath;
    }

    /**
     * Matching is one-sided: a null method name on this object accepts any method on the other.
     * Data for class A without method equals data for A with "testX" in the same file, while the
     * reverse comparison is false. Class name and file path must match in every case.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ClassAndMethodData data = (ClassAndMethodData)o;

      if (!myClassFQN.equals(data.myClassFQN)) {
        return false;
      }
      if (myMethodName != null && !myMethodName.equals(data.myMethodName)) {
        return false;
      }
      if (!myFilePath.equals(data.myFilePath)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = myClassFQN.hashCode();
      result = 31 * result + (myMethodName != null ? myMethodName.hashCode() : 0);
      result = 31 * result + myFilePath.hashCode();
      return result;
    }
  }


  /**
   * Bean holding the test runner and command line settings. With surroundWithTag false, each
   * property's contents are serialized without an extra wrapping element.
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


}
