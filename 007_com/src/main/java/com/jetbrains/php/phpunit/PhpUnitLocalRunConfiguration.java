/*
 * Defines a PHPUnit run configuration. It checks the stored settings, builds the PHP command line
 * that runs the tests, and sets up the test console that shows the results. A run goes from
 * getState through checkAndGetState and checkConfiguration, then createCommand, then the
 * CommandLineState returned by getState(env, command), whose execute starts the process, builds
 * the console and attaches a rerun-failed-tests action. Most methods read the same two things
 * again on each call: this configuration's settings and the project's current interpreter from
 * PhpProjectConfigurationFacade. PHPUnit settings are looked up under a name built from that
 * interpreter. Stored test paths pass through serializePath on save and deserializePath on load.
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
import com.intellij.execution.testframework.TestFrameworkRunningModel;
import com.intellij.execution.testframework.sm.runner.SMRunnerConsolePropertiesProvider;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Getter;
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
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.actions.PhpUnitRerunFailedTestsAction;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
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
  /**
   * Receives debug lines about which PHPUnit executable is tried and chosen, and info lines when
   * path mapping or executable detection fails.
   */
  private static final Logger LOG = Logger.getInstance(PhpUnitLocalRunConfiguration.class.getName());
  /**
   * Appended by createCommand only when the detected PHPUnit version reports isAfterPrinterChange;
   * older or undetected versions never get it.
   */
  private static final String PHPSTORM_PRINTER_OPTION = "--teamcity";

  protected PhpUnitLocalRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  @NotNull
  protected PhpUnitRunConfigurationSettings createSettings() {
    return new PhpUnitRunConfigurationSettings();
  }

  /**
   * Runs after loading and undoes fixSettingsBeforeSerialization for the same three paths
   * (directory, file, configuration file); a new path field must be added to both methods or it
   * will be stored in one form and read back in the other.
   */
  @Override
  protected void fixSettingsAfterDeserialization(@NotNull PhpUnitRunConfigurationSettings settings) {
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.deserializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  @Override
  protected void fixSettingsBeforeSerialization(@NotNull PhpUnitRunConfigurationSettings settings) {
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    testRunnerSettings.setDirectoryPath(PhpConfigurationUtil.serializePath(testRunnerSettings.getDirectoryPath()));
    testRunnerSettings.setFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getFilePath()));
    testRunnerSettings.setConfigurationFilePath(PhpConfigurationUtil.serializePath(testRunnerSettings.getConfigurationFilePath()));
  }

  /**
   * Runs with the project interpreter's name, no extra environment variables and no debugger
   * options; createCommand throws before any check if the project has no interpreter.
   */
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    String interpreterName = PhpProjectConfigurationFacade.getInstance(getProject()).getProjectConfiguration().getInterpreterName();
    return checkAndGetState(env, createCommand(interpreterName, Collections.emptyMap(), false));
  }

  /**
   * Validation runs before the state is built, so a broken configuration fails here and not when
   * the process starts.
   */
  public RunProfileState checkAndGetState(@NotNull ExecutionEnvironment env, @NotNull PhpCommandSettings command)
    throws ExecutionException {
    try {
      // Warnings are swallowed so the run goes on; any other configuration exception becomes an
      // ExecutionException naming this configuration, e.g. "<message> for MyTests
      // run-configuration".
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning e) {
      // ignore
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage() + " for " + getName() + " run-configuration");
    }

    return getState(env, command);
  }

  /**
   * Builds the state from an already prepared command without validating it; use checkAndGetState
   * when validation is wanted.
   */
  @NotNull
  public RunProfileState getState(@NotNull ExecutionEnvironment env, @NotNull final PhpCommandSettings command) {
    return new CommandLineState(env) {
      @NotNull
      @Override
      protected ProcessHandler startProcess() throws ExecutionException {
        // The debug dumper and the termination listener are attached before the handler is
        // returned, so both see all of the process output and its exit.
        ProcessHandler processHandler = createProcessHandler(getProject(), command);
        PhpRunUtil.attachProcessOutputDebugDumper(processHandler);

        ProcessTerminatedListener.attach(processHandler, getProject());
        return processHandler;
      }

      @Override
      @NotNull
      public ExecutionResult execute(@NotNull final Executor executor, @NotNull final ProgramRunner runner) throws ExecutionException {
        // The process is started first because the console, the message filters and the
        // empty-suite listener all need its handler.
        ProcessHandler processHandler = startProcess();

        // The command's own path processor is used, so test locations in the output are mapped the
        // same way as the paths on the command line (for example remote paths back to local
        // files).
        PhpUnitConsoleProperties testConsoleProperties = createTestConsoleProperties(executor, command.getPathProcessor());
        final ConsoleView consoleView =
          PhpUnitExecutionUtil.createConsole(getProject(), processHandler, testConsoleProperties);

        // Message filters share the console properties' path mapper, which makes file references
        // in plain output resolve like those in the test tree.
        PhpExecutionUtil.addMessageFilters(getProject(), consoleView, testConsoleProperties.getPathMapper());
        notifyIfTestSuitIsEmpty(getProject(), consoleView, processHandler);

        DefaultExecutionResult res = new DefaultExecutionResult(consoleView, processHandler);

        // The rerun action fetches the test model lazily through a getter, because the results
        // viewer exists only when the console is an SMTRunnerConsoleView; for any other console
        // the getter yields null.
        final PhpUnitRerunFailedTestsAction rerunFailedTestsAction =
          new PhpUnitRerunFailedTestsAction(consoleView, testConsoleProperties);
        rerunFailedTestsAction.setModelProvider(new Getter<TestFrameworkRunningModel>() {
          @Override
          public TestFrameworkRunningModel get() {
            return consoleView instanceof SMTRunnerConsoleView ? ((SMTRunnerConsoleView)consoleView).getResultsViewer() : null;
          }
        });
        // Set as a restart action, the rerun-failed-tests action is available on the finished
        // run's console.
        res.setRestartActions(new AnAction[]{rerunFailedTestsAction});
        return res;
      }
    };
  }

  /**
   * Shows a warning balloon when the process terminates without having run any tests.
   */
  public void notifyIfTestSuitIsEmpty(@NotNull final Project project, @NotNull final ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    // Only an SM test console has a results tree whose root can be checked for an empty suite, so
    // other consoles get no warning.
    if (!(consoleView instanceof SMTRunnerConsoleView)) {
      return;
    }

    PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
    // With no project interpreter there is no PHPUnit settings entry to link to, so no listener is
    // added.
    final PhpInterpreter interpreter = facade.getInterpreter();
    if (interpreter == null) {
      return;
    }

    final String interpreterName = interpreter.getName();
    // Same naming rule as getCurrentPhpUnitSettings: a remote interpreter named "docker" gives
    // "Interpreter: docker", a remote interpreter with an empty name gives null, and any local
    // interpreter gives "Local".
    final String configurationName = interpreter.isRemote() ? (StringUtil.isEmpty(interpreterName) ? null : "Interpreter: " + interpreterName): "Local";
    PhpUnitSettings currentConfiguration = PhpUnitSettingsManager.getInstance(project).getSettingsByName(configurationName);
    // The warning is armed only when no PHPUnit settings are found or they load PHPUnit through
    // the include path; every other load method returns here without a listener.
    if (currentConfiguration != null && currentConfiguration.getLoadMethod() != PhpUnitSettings.LoadMethod.INCLUDE_PATH) {
      return;
    }

    processHandler.addProcessListener(new ProcessAdapter() {
      public void processTerminated(ProcessEvent event) {
        // Checked on termination, when the test tree is final.
        SMTestRunnerResultsForm resultsForm = ((SMTRunnerConsoleView)consoleView).getResultsViewer();
        AbstractTestProxy root = resultsForm.getRoot();
        if (!(root instanceof SMTestProxy.SMRootTestProxy)) {
          return;
        }

        // The balloon appears only if the root reports an empty suite and no tests reporter ever
        // attached, meaning the process produced no test events at all.
        if (!((SMTestProxy.SMRootTestProxy)root).isEmptySuite() || ((SMTestProxy.SMRootTestProxy)root).isTestsReporterAttached()) {
          return;
        }
        String title = PhpBundle.message("phpunit.not.tests.was.executed.title");
        // The wording names the remote interpreter, e.g. "'docker' interpreter", or the "'Local'
        // configuration", matching the settings entry chosen above.
        String environment = interpreter.isRemote() ? "'" + interpreterName + "'" + " interpreter" : "'Local' configuration";
        String message = PhpBundle.message("phpunit.not.tests.was.executed.message", environment);
        NotificationListener hyperlinkListener = new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            // The link opens the PHPUnit settings page on the same configuration name that was
            // looked up, so the user lands on the entry that caused the warning.
            PhpUiUtil.editConfigurable(project, new PhpUnitConfigurable(project, configurationName));
          }
        };
        PhpUnitUtil.showWarningBalloon(project, title, message, hyperlinkListener);
      }
    });
  }

  /**
   * Chooses a path processor for consoles built without a command: for a remote interpreter it
   * asks the remote interpreter manager for a path mapper; if the manager is absent, the lookup
   * throws (only logged) or the interpreter is local, LOCAL is used.
   */
  @Override
  public PhpUnitConsoleProperties createTestConsoleProperties(Executor executor) {
    PhpCommandLinePathProcessor processor = null;
    PhpInterpreter phpInterpreter = PhpProjectConfigurationFacade.getInstance(getProject()).getInterpreter();
    if (phpInterpreter != null && phpInterpreter.isRemote()) {
      PhpRemoteInterpreterManager it = PhpRemoteInterpreterManager.getInstance();
      if (it != null) {
        try {
          processor = it.createPathMapper(getProject(), phpInterpreter.getId(), phpInterpreter.getPhpSdkAdditionalData());
        }
        catch (ExecutionException ex) {
          LOG.info("Can not detect path mappings for selected interpreter: '" + phpInterpreter.getName() + "'");
        }
      }
    }
    return createTestConsoleProperties(executor, processor == null ? PhpCommandLinePathProcessor.LOCAL : processor);
  }

  @NotNull
  public PhpUnitConsoleProperties createTestConsoleProperties(Executor executor, @NotNull PhpCommandLinePathProcessor processor) {
    // The path mapper feeds the location provider that turns qualified test names from the output
    // into navigable file locations.
    PhpPathMapper pathMapper = processor.createPathMapper(getProject());
    PhpUnitQualifiedNameLocationProvider qualifiedNameLocationProvider = PhpUnitQualifiedNameLocationProvider.create(pathMapper);
    PhpUnitConsoleProperties consoleProperties = new PhpUnitConsoleProperties(this, executor, qualifiedNameLocationProvider);
    return consoleProperties;
  }

  /**
   * Checks run in a fixed order and the first failure is thrown: interpreter present,
   * scope-specific targets, alternative configuration file, the PHPUnit settings files (local
   * interpreters only), then command-line settings and the interpreter itself.
   */
  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    Project project = getProject();
    final PhpUnitRunConfigurationSettings settings = getSettings();
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (interpreter == null) {
      throw new RuntimeConfigurationError(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
    }

    // Looked up with the interpreter's own name and remote flag; may be null when no matching
    // PHPUnit settings exist.
    PhpUnitSettings phpUnitConfiguration = getCurrentPhpUnitSettings(project, interpreter.getName(), interpreter.isRemote());

    switch (testRunnerSettings.getScope()) {
      case Directory:
        // Directory scope needs the directory path to resolve to an existing directory.
        final VirtualFile directory = PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath());
        if (directory == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory"));
        }
        break;
      case Class:
        final PsiFile psiFile = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (psiFile == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "File"));
        }
        // Resolving the class needs the indexes, so during dumb mode only the file's presence is
        // checked and the class goes unchecked.
        if (!DumbService.getInstance(project).isDumb()) {
          PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), psiFile, project);
        }
        break;
      case Method:
        final PsiFile psiFile1 = PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath());
        if (psiFile1 == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "File"));
        }
        // For Method scope the class is resolved first and then passed to the method lookup; both
        // are skipped in dumb mode.
        if (!DumbService.getInstance(project).isDumb()) {
          PhpClass aClass = PhpUnitUtil.getAndCheckClass(testRunnerSettings.getClassName(), psiFile1, project);
          PhpUnitUtil.getAndCheckMethod(testRunnerSettings.getMethodName(), aClass);
        }
        break;
      case XML:
        // XML scope needs a configuration file from either this run configuration or the PHPUnit
        // settings; the error offers a fix that opens the PHPUnit project settings.
        if (!testRunnerSettings.isUseAlternativeConfigurationFile()
            && (phpUnitConfiguration == null || !phpUnitConfiguration.isUseConfigurationFile())) {
          throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration",
                                                                "Configuration file"),
                                                                PhpUnitConfigurable.createFix(project));
        }
    }

    // Done for every scope: once the alternative configuration file is switched on, its path must
    // be valid even if the scope is not XML.
    if (testRunnerSettings.isUseAlternativeConfigurationFile() &&
        !PhpRunUtil.isValidFilePath(testRunnerSettings.getConfigurationFilePath())) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Configuration file"));
    }

    // These file checks apply only to a local interpreter; with a remote interpreter the PHPUnit
    // settings paths are not checked here.
    if (!interpreter.isRemote()) {
      if (phpUnitConfiguration != null) {
        if (phpUnitConfiguration.isUseConfigurationFile() &&
            !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getConfigurationFilePath())) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Configuration file"),
            PhpUnitConfigurable.createFix(project)
          );
        }
        if (phpUnitConfiguration.isUseBootstrapFile() &&
            !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getBootstrapFilePath())) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Bootstrap file"),
            PhpUnitConfigurable.createFix(project)
          );
        }
        // Only the path that belongs to the chosen load method is checked, e.g. a bad phar path is
        // ignored while CUSTOM_LOADER is selected.
        if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER &&
            !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getCustomLoaderPath())) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "Custom loader"),
            PhpUnitConfigurable.createFix(project)
          );
        }
        if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.PHPUNIT_PHAR &&
            !PhpRunUtil.isValidFilePath(phpUnitConfiguration.getPhpUnitPharPath())) {
          throw new RuntimeConfigurationError(
            PhpBundle.message("validation.value.is.not.specified.or.invalid.press.fix.project.configuration", "phpunit.phar"),
            PhpUnitConfigurable.createFix(project)
          );
        }
      }
    }

    PhpRunUtil.checkCommandLineSettings(getSettings().getCommandLineSettings());
    PhpRunUtil.checkPhpInterpreter(getProject());
  }

  /**
   * Maps an interpreter to its PHPUnit settings name ("Local", "Interpreter: <name>", or null for
   * a remote interpreter with an empty name) and looks that name up.
   */
  @Nullable
  private static PhpUnitSettings getCurrentPhpUnitSettings(@NotNull Project project, @Nullable String interpreterName, boolean isRemote) {
    final String configurationName = isRemote ? (StringUtil.isEmpty(interpreterName) ? null: "Interpreter: " + interpreterName): "Local";
    return PhpUnitSettingsManager.getInstance(project).getSettingsByName(configurationName);
  }

  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpUnitRunConfigurationEditor(getProject());
  }

  /**
   * Delegates to PhpRunUtil, which decides from this configuration whether its current name is a
   * generated one.
   */
  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  /**
   * Builds the name from the scope's target: directory /p/tests gives "tests", Method scope gives
   * the short class name, a dot and the method name such as "FooTest.testBar", XML scope gives the
   * configuration file name; null values become empty strings first.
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
        return PhpLangUtil.toShortName(StringUtil.notNullize(testRunnerSettings.getClassName())) + "." + StringUtil.notNullize(testRunnerSettings.getMethodName());
      case XML:
        return PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getConfigurationFilePath()));
      default:
        // An unknown scope trips the assertion when assertions are on; otherwise the method falls
        // through and returns null.
        assert false : "Unknown scope: " + scope;
    }
    return null;
  }

  /**
   * Picks the working directory passed to importCommandLineSettings: the alternative configuration
   * file's folder if that file is in use, else the scope target's folder, else null.
   */
  @Nullable
  private static String getWorkingDirectory(@NotNull PhpUnitRunConfigurationSettings settings) {
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    String configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    // A configuration file, if set and in use, takes precedence: its directory becomes the working
    // directory regardless of scope.
    if (testRunnerSettings.isUseAlternativeConfigurationFile() && !StringUtil.isEmptyOrSpaces(configurationFilePath)) {
      return PathUtil.getParentPath(configurationFilePath);
    }

    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    switch (scope) {
      case Directory:
        final String directoryPath = testRunnerSettings.getDirectoryPath();
        if (!StringUtil.isEmptyOrSpaces(directoryPath)) {
          // The test directory itself is used. For example, /p/tests gives /p/tests.
          return directoryPath;
        }
        break;
      case Class:
      case Method:
        final String filePath = testRunnerSettings.getFilePath();
        if (!StringUtil.isEmptyOrSpaces(filePath)) {
          return PathUtil.getParentPath(filePath);
        }
    }
    // Reached for XML scope without an alternative file, or when the relevant path is blank.
    return null;
  }

  /**
   * Each overload of createCommand fills in what its caller left out (empty argument list or empty
   * environment map) and passes it on, ending in the overload that takes explicit settings.
   */
  public final PhpCommandSettings createCommand(@Nullable String interpreterName,
                                                @NotNull Map<String, String> envParameters,
                                                boolean withDebuggerOptions) throws ExecutionException {
    // A new SmartList is passed rather than a shared empty list, so code further down gets a fresh
    // list of its own.
    return createCommand(interpreterName, envParameters, new SmartList<String>(), withDebuggerOptions);
  }
  public final PhpCommandSettings createCommand(@Nullable String interpreterName,
                                                @NotNull List<String> arguments,
                                                boolean withDebuggerOptions) throws ExecutionException {
    return createCommand(interpreterName, Collections.<String, String>emptyMap(), arguments, withDebuggerOptions);
  }
  public PhpCommandSettings createCommand(@Nullable String interpreterName,
                                          @NotNull Map<String, String> envParameters,
                                          @NotNull List<String> arguments,
                                          boolean withDebuggerOptions) throws ExecutionException {
    // Uses this configuration's current settings; call the next overload directly to build a
    // command from other settings.
    return createCommand(getSettings(), interpreterName, envParameters, arguments, withDebuggerOptions);
  }

  /**
   * Builds the command in order: interpreter, PHPUnit settings lookup, executable detection,
   * script choice, command-line settings and working directory, load-method environment, caller
   * environment, test runner arguments, and finally the printer option.
   */
  public PhpCommandSettings createCommand(@NotNull PhpUnitRunConfigurationSettings settings,
                                          @Nullable String interpreterName,
                                          @NotNull Map<String, String> envParameters,
                                          @NotNull List<String> arguments,
                                          boolean withDebuggerOptions) throws ExecutionException {
    Project project = getProject();
    PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
    // The command always uses the project interpreter; interpreterName only picks the PHPUnit
    // settings entry and appears in a log message.
    final PhpInterpreter interpreter = facade.getInterpreter();
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
    }
    PhpCommandSettings command = PhpCommandSettingsBuilder.create(project, interpreter, withDebuggerOptions);
    PhpUnitSettings phpUnitConfiguration =
      getCurrentPhpUnitSettings(project, interpreterName, command.isRemote());

    // Candidates are tried in order and the first one whose version detection succeeds is used;
    // failures are only logged, so version and pathToExecutable stay null if every candidate
    // fails.
    final String[] executablePaths = pathToExecutable(phpUnitConfiguration, interpreter.isRemote());
    PhpUnitVersion version = null;
    String pathToExecutable = null;
    if (executablePaths != null) {
      for (String executablePath : executablePaths) {
        try {
          LOG.debug("Trying '" + executablePath + "' as a path to phpunit");
          version = PhpUnitVersionDetector.getInstance().getVersion(project, interpreter, executablePath);
          pathToExecutable = executablePath;
          LOG.debug("Select '" + executablePath + "' as a path to phpunit");
          break;
        }
        catch (ExecutionException e) {
          LOG.info(e.getMessage());
        }
      }
    }
    else {
      String configuration = interpreter.isRemote() ? ("'" + interpreterName + "' interpreter") : "'Local' configuration";
      String loadMethod = phpUnitConfiguration == null ? "" : ", loaded by " + phpUnitConfiguration.getLoadMethod();
      LOG.info("Can not find path to PHPUnit executable for " + configuration + loadMethod);
    }
    // Only a detected version after the printer change runs the PHPUnit executable directly; in
    // every other case the command runs the IDE helper script instead.
    boolean useNewFeatures = version != null && version.isAfterPrinterChange();

    if (useNewFeatures) {
      // Holds because version and pathToExecutable are set together in the same try block.
      assert pathToExecutable != null;
      command.setScript(pathToExecutable, false);
    } else {
      command.setScript(getPathToScript(command), false);
    }
    // Working directory comes from getWorkingDirectory(settings), so it follows the settings
    // passed in and not necessarily getSettings().
    command.importCommandLineSettings(settings.getCommandLineSettings(), getWorkingDirectory(settings));
    if (phpUnitConfiguration != null) {
      // The detected version string is passed only when detection succeeded, and is used only by
      // the phar load method.
      fillPhpUnitConfigurationSettings(project, phpUnitConfiguration, command, version == null ? null : version.getVersion());
    }

    // Caller-supplied environment variables are added after the load-method variables, and test
    // runner arguments after both.
    command.addEnvs(envParameters);
    PhpUnitExecutionUtil.fillPhpUnitTestRunnerArguments(project, settings.getTestRunnerSettings(), arguments, command, phpUnitConfiguration);

    if (useNewFeatures) {
      // PhpStorm-specific printer
      command.addArgument(PHPSTORM_PRINTER_OPTION);
    }
    return command;
  }

  /**
   * Returns candidate PHPUnit executable paths for the phar and custom-loader load methods and
   * null otherwise; with a custom loader at /p/vendor/autoload.php the candidates are
   * /p/vendor/phpunit/phpunit/phpunit and /p/vendor/bin/phpunit.
   */
  @Nullable
  private static String[] pathToExecutable(@Nullable PhpUnitSettings phpUnitConfiguration, boolean isRemote) {
    if (phpUnitConfiguration != null) {
      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.PHPUNIT_PHAR) {
        // The phar path is returned as the single candidate without checking it here.
        return new String[]{phpUnitConfiguration.getPhpUnitPharPath()};
      }

      if (phpUnitConfiguration.getLoadMethod() == PhpUnitSettings.LoadMethod.CUSTOM_LOADER) {
        String pathToLoader = phpUnitConfiguration.getCustomLoaderPath();
        if (StringUtil.isNotEmpty(pathToLoader)) {
          String dir = PathUtil.getParentPath(pathToLoader);
          String pathToExecutable1 = FileUtil.join(dir, "phpunit", "phpunit", "phpunit");
          String pathToExecutable2 = FileUtil.join(dir, "bin", "phpunit");
          // A remote interpreter gets both candidates unchecked, since they are not looked up as
          // local files; version detection later decides which one works.
          if (isRemote) {
            return new String[]{pathToExecutable1, pathToExecutable2};
          }
          // Locally the first candidate that exists as a file wins, and its resolved path is
          // returned; if neither exists the result is null.
          VirtualFile executable = PhpRunUtil.findFile(pathToExecutable1);
          if (executable == null) {
            executable = PhpRunUtil.findFile(pathToExecutable2);
          }
          return executable == null ? null : new String[]{executable.getPath()};
        }
      }
    }
    return null;
  }

  /**
   * Tells the helper script how PHPUnit is loaded through environment variables, one set per load
   * method.
   */
  private static void fillPhpUnitConfigurationSettings(@NotNull Project project,
                                                       @NotNull PhpUnitSettings phpUnitConfiguration,
                                                       @NotNull PhpCommandSettings command,
                                                       @Nullable String version)
    throws ExecutionException {
    switch (phpUnitConfiguration.getLoadMethod()) {
      case INCLUDE_PATH:
        PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
        // The project include path entries are joined with the platform path separator, e.g.
        // "/a:/b" on Unix, and the variable is set only if the result is not empty.
        String includePath = StringUtil.join(facade.getIncludePath(), File.pathSeparator);
        if (StringUtil.isNotEmpty(includePath)) {
          command.addEnv("IDE_PHPUNIT_PHPUNIT_INCLUDE", includePath);
        }
        break;
      case CUSTOM_LOADER:
        command.addEnv("IDE_PHPUNIT_CUSTOM_LOADER",
                       StringUtil.notNullize(phpUnitConfiguration.getCustomLoaderPath()));
        break;
      case PHPUNIT_PHAR:
        String pharPath = StringUtil.notNullize(phpUnitConfiguration.getPhpUnitPharPath());
        command.addEnv("IDE_PHPUNIT_PHPUNIT_PHAR", pharPath);
        // The version is passed only for the phar load method, and only when it was detected.
        if (StringUtil.isNotEmpty(version)) {
          command.addEnv("IDE_PHPUNIT_VERSION", version);
        }
        break;
    }
  }

  /**
   * Picks the helper script that runs when PHPUnit is not launched directly: for a remote
   * interpreter the manager's helpers path plus "/phpunit.php" with forward slashes, for a local
   * one the bundled helper file.
   */
  private static String getPathToScript(@NotNull PhpCommandSettings command) throws ExecutionException {
    if (command.isRemote()) {
      PhpRemoteInterpreterManager it = PhpRemoteInterpreterManager.getInstance();
      // Without the remote interpreter manager a remote command cannot find its helpers, so the
      // run stops with an error that asks to enable the plugin.
      if (it == null) {
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
      PhpSdkAdditionalData additionalData = command.getAdditionalData();
      assert additionalData != null;
      return FileUtil.toSystemIndependentName(it.getPathToHelpers(additionalData) + "/" + "phpunit.php");
    }
    else {
      return PhpUnitExecutionUtil.getPhpUnitHelperScriptFile().getPath();
    }
  }

  @Override
  @NotNull
  protected List<PhpRefValue<String>> getPathsToUpdate() {
    final List<PhpRefValue<String>> result = super.getPathsToUpdate();
    result.add(new PhpRefValue<String>() {
      @Nullable
      public String getValue() {
        return getSettings().getTestRunnerSettings().getDirectoryPath();
      }

      public void setValue(@Nullable String value) {
        getSettings().getTestRunnerSettings().setDirectoryPath(value);
      }
    });
    result.add(new PhpRefValue<String>() {
      @Nullable
      public String getValue() {
        return getSettings().getTestRunnerSettings().getFilePath();
      }

      public void setValue(@Nullable String value) {
        getSettings().getTestRunnerSettings().setFilePath(value);
      }
    });
    result.add(new PhpRefValue<String>() {
      @Nullable
      public String getValue() {
        return getSettings().getTestRunnerSettings().getConfigurationFilePath();
      }

      public void setValue(@Nullable String value) {
        getSettings().getTestRunnerSettings().setConfigurationFilePath(value);
      }
    });
    return result;
  }
}
