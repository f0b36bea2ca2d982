/*
 * Static helpers shared by PHPUnit launches. They build the test-results console bound to a
 * running process, locate the PHPUnit helper script and assemble the PHPUnit argument list.
 * getPhpUnitTestRunnerArguments combines per-run settings with project-wide PHPUnit settings. It
 * delegates the bootstrap and configuration flags to the list form of
 * addBootstrapAndConfigurationOptions, which the PhpCommandLineCommand variant also reuses. The
 * console is attached to the process handler and registered for disposal with the project.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testIntegration.TestLocationProvider;
import com.jetbrains.php.config.PhpCommandLineCommand;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.php.run.filters.XdebugCallStackFilter;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitExecutionUtil {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.phpunit.PhpUnitExecutionUtil");
  private static final String PHPUNIT_HELPER_SCRIPT_NAME = "phpunit.php";

  public static final String PHPUNIT_HELPER_ENV_CUSTOM_LOADER = "IDE_PHPUNIT_CUSTOM_LOADER";
  public static final String PHPUNIT_HELPER_ENV_PHPUNIT_PHAR = "IDE_PHPUNIT_PHPUNIT_PHAR";

  private PhpUnitExecutionUtil() {
  }

  public static ConsoleView createConsole(@NotNull Project project, @NotNull ProcessHandler processHandler,
                                          @NotNull ExecutionEnvironment env, Executor executor, @NotNull TestLocationProvider locationProvider) throws ExecutionException {
    // Casts the environment's run profile, so callers must pass an environment whose profile is a
    // PhpRunConfiguration. Stack traces in test output pass through both the PHPUnit and the
    // Xdebug call-stack filters, each with its own path mapper.
    final PhpUnitConsoleProperties properties =
      new PhpUnitConsoleProperties<PhpRunConfiguration>((PhpRunConfiguration)env.getRunProfile(), executor);
    properties.addStackTraceFilter(new PhpUnitFilter(project, PhpPathMapper.create(project)));
    properties.addStackTraceFilter(new XdebugCallStackFilter(project, PhpPathMapper.create(project)));

    final ConsoleView testsOutputConsoleView = SMTestRunnerConnectionUtil
      .createConsoleWithCustomLocator("PhpUnit", properties, env.getRunnerSettings(), env.getConfigurationSettings(), locationProvider);

    // Attaching makes the console consume this handler's output. Registering with the project
    // disposes the console when the project is disposed, if not earlier.
    testsOutputConsoleView.attachToProcess(processHandler);
    Disposer.register(project, testsOutputConsoleView);
    return testsOutputConsoleView;
  }

  @NotNull
  public static VirtualFile getPhpUnitHelperScriptFile() throws ExecutionException {
    // A system property overrides the bundled helper script location.
    final String phpunitScriptPath = System.getProperty("phpunit.script.path");

    if (phpunitScriptPath != null) {
      final VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(phpunitScriptPath);
      // If the overriding path is missing, an error is logged. The method does not fall back to
      // the bundled script but reaches the IllegalStateException below.
      LOG.assertTrue(file != null, "Cannot find phpunit script at " + phpunitScriptPath);
      if (file != null) {
        return file;
      }
    } else {
      final VirtualFile helperScriptFile = PhpExecutionUtil.getHelperScriptFile(PHPUNIT_HELPER_SCRIPT_NAME);
      if (helperScriptFile != null) {
        return helperScriptFile;
      }
    }

    // Reached when neither source yields a file. This is an unchecked exception, not the declared
    // ExecutionException.
    throw new IllegalStateException();
  }

  public static void addBootstrapAndConfigurationOptions(@NotNull PhpCommandLineCommand commandLine,
                                                         @Nullable String bootstrapFilePath,
                                                         @Nullable String configurationFilePath) {
    // Collects the flags into a temporary list, so they reach the command line in one addArguments
    // call.
    final List<String> arguments = new ArrayList<>();
    addBootstrapAndConfigurationOptions(arguments, bootstrapFilePath, configurationFilePath);
    commandLine.addArguments(arguments);
  }

  public static void addBootstrapAndConfigurationOptions(@NotNull List<String> args,
                                                         @Nullable String bootstrapFilePath,
                                                         @Nullable String configurationFilePath) {
    // Null and empty paths are treated alike. Example: bootstrap "b.php" with no configuration
    // gives [--bootstrap, b.php, --no-configuration].
    if (StringUtil.isNotEmpty(bootstrapFilePath)) {
      args.add("--bootstrap");
      args.add(bootstrapFilePath);
    }

    if (StringUtil.isNotEmpty(configurationFilePath)) {
      args.add("--configuration");
      args.add(configurationFilePath);
    }
    else {
      // Without a configuration path, PHPUnit is told explicitly not to load one rather than
      // picking up a default file.
      args.add("--no-configuration");
    }
  }

  @NotNull
  public static List<String> getPhpUnitTestRunnerArguments(@NotNull Project project, @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                                           @NotNull List<String> arguments) {
    // Arguments are ordered as user test runner options, then caller arguments, then bootstrap and
    // configuration flags, then the scope targets.
    final List<String> result = new ArrayList<>();

    final String testRunnerOptions = testRunnerSettings.getTestRunnerOptions();
    if (StringUtil.isNotEmpty(testRunnerOptions)) {
      // ParametersList.parse splits the options string into separate arguments, keeping quoted
      // parts together.
      result.addAll(Arrays.asList(ParametersList.parse(testRunnerOptions)));
    }

    result.addAll(arguments);

    final PhpUnitConfiguration.State phpUnitConfiguration = PhpUnitConfiguration.getInstance(project).getState();

    String bootstrapFile = null;
    // The bootstrap file comes only from project-wide settings, never from the run settings.
    if (phpUnitConfiguration.isUseBootstrapFile()) {
      bootstrapFile = phpUnitConfiguration.getBootstrapFilePath();
    }

    String configurationFile = null;
    // An alternative configuration file in the run settings takes precedence over the project-wide
    // one. If neither is enabled, --no-configuration is emitted.
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      configurationFile = testRunnerSettings.getConfigurationFilePath();
    }
    else if (phpUnitConfiguration.isUseConfigurationFile()) {
      configurationFile = phpUnitConfiguration.getConfigurationFilePath();
    }

    addBootstrapAndConfigurationOptions(result, bootstrapFile, configurationFile);

    // Any scope value not listed here adds no target.
    switch (testRunnerSettings.getScope()) {
      case Directory: {
        result.add(testRunnerSettings.getDirectoryPath());
        break;
      }
      case Class: {
        // Class name first, then its file path; the Method case below keeps the same order after
        // its filter.
        result.add(testRunnerSettings.getClassName());
        result.add(testRunnerSettings.getFilePath());
        break;
      }
      case Method: {
        result.add("--filter");
        // Example: method testFoo gives /::testFoo( .*)?$/. This matches test names ending in
        // ::testFoo, or ::testFoo followed by a space and more text such as a data set label, but
        // not ::testFooBar.
        result.add("/::" + testRunnerSettings.getMethodName() + "( .*)?$/");
        result.add(testRunnerSettings.getClassName());
        result.add(testRunnerSettings.getFilePath());
        break;
      }
    }
    return result;
  }
}
