/*
 * Helpers shared by the PHPUnit run paths: building the test-results console, locating the bundled
 * PHPUnit helper script, and assembling PHPUnit arguments. Arguments are assembled in a fixed
 * order. The user's runner options come first, then the caller's arguments, then the bootstrap and
 * configuration options, and last the scope target, such as a directory, class or method. The list
 * overload does the option logic, and the command-line overload only appends its result.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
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

  private static final String PHPUNIT_HELPER_SCRIPT_NAME = "phpunit.php";

  private PhpUnitExecutionUtil() {
  }

  public static ConsoleView createConsole(@NotNull Project project,
                                          @NotNull ProcessHandler processHandler,
                                          @NotNull ExecutionEnvironment env,
                                          Executor executor,
                                          @NotNull TestLocationProvider locationProvider) throws ExecutionException {
    // Precondition: the environment's run profile must be a PhpRunConfiguration, or this cast
    // throws.
    PhpUnitConsoleProperties properties = new PhpUnitConsoleProperties((PhpRunConfiguration) env.getRunProfile(), executor);
    // Two stack-trace filters are added, one for PHPUnit output and one for Xdebug call stacks.
    // Each gets its own path mapper for the project.
    properties.addStackTraceFilter(new PhpUnitFilter(project, PhpPathMapper.create(project)));
    properties.addStackTraceFilter(new XdebugCallStackFilter(project, PhpPathMapper.create(project)));
    // The location provider is what maps test names shown in the console back to code locations.
    ConsoleView testsOutputConsoleView = SMTestRunnerConnectionUtil.createConsoleWithCustomLocator(
      "PhpUnit", properties, env.getRunnerSettings(), env.getConfigurationSettings(), locationProvider);

    testsOutputConsoleView.attachToProcess(processHandler);
    // The console is disposed together with the project, not when the run finishes.
    Disposer.register(project, (Disposable) testsOutputConsoleView);
    return testsOutputConsoleView;
  }

  @NotNull
  public static VirtualFile getPhpUnitHelperScriptFile() throws ExecutionException {
    return PhpExecutionUtil.getHelperScriptFile(PHPUNIT_HELPER_SCRIPT_NAME);
  }

  public static void addBootstrapAndConfigurationOptions(@NotNull PhpCommandLineCommand commandLine, @Nullable String bootstrapFilePath,
                                                         @Nullable String configurationFilePath) {
    List<String> args = new ArrayList<String>();
    addBootstrapAndConfigurationOptions(args, bootstrapFilePath, configurationFilePath);
    commandLine.addArguments(args);
  }

  public static void addBootstrapAndConfigurationOptions(@NotNull List<String> args, @Nullable String bootstrapFilePath,
                                                         @Nullable String configurationFilePath) {
    // isNotEmpty treats null and "" the same. So with bootstrap null and configuration
    // "phpunit.xml", the result is ["--configuration", "phpunit.xml"], and with both null it is
    // just ["--no-configuration"].
    if (StringUtil.isNotEmpty(bootstrapFilePath)) {
      args.add("--bootstrap");
      args.add(bootstrapFilePath);
    }
    if (StringUtil.isNotEmpty(configurationFilePath)) {
      args.add("--configuration");
      args.add(configurationFilePath);
    }
    else {
      // With no configuration file, this is stated explicitly so PHPUnit does not fall back to a
      // default configuration file.
      args.add("--no-configuration");
    }
  }

  @NotNull
  public static List<String> getPhpUnitTestRunnerArguments(@NotNull final Project project,
                                                           @NotNull final PhpUnitTestRunnerSettings testRunnerSettings,
                                                           @NotNull final List<String> arguments) {
    List<String> args = new ArrayList<String>();

    String testRunnerOptions = testRunnerSettings.getTestRunnerOptions();
    if (StringUtil.isNotEmpty(testRunnerOptions)) {
      // ParametersList.parse splits the option string on whitespace while keeping quoted groups
      // together as single arguments.
      args.addAll(Arrays.asList(ParametersList.parse(testRunnerOptions)));
    }

    args.addAll(arguments);

    final PhpUnitConfiguration.State phpUnitConfiguration = PhpUnitConfiguration.getInstance(project).getState();
    final String bootstrapFilePath;
    // The project bootstrap path is used only when its checkbox is enabled, whatever the stored
    // path is.
    if (phpUnitConfiguration.isUseBootstrapFile()) {
      bootstrapFilePath = phpUnitConfiguration.getBootstrapFilePath();
    }
    else {
      bootstrapFilePath = null;
    }
    final String configurationFilePath;
    // Precedence: the run configuration's alternative file wins over the project configuration
    // file, and if neither is enabled, null is passed.
    if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
      configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    }
    else if (phpUnitConfiguration.isUseConfigurationFile()) {
      configurationFilePath = phpUnitConfiguration.getConfigurationFilePath();
    }
    else {
      configurationFilePath = null;
    }
    addBootstrapAndConfigurationOptions(args, bootstrapFilePath, configurationFilePath);

    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    // Method scope, for example, with method testFoo, class FooTest and file /t/FooTest.php yields
    // "--filter testFoo FooTest /t/FooTest.php". A scope not listed here adds no target at all.
    switch (scope) {
      case Directory:
        args.add(testRunnerSettings.getDirectoryPath());
        break;
      case Class:
        args.add(testRunnerSettings.getClassName());
        args.add(testRunnerSettings.getFilePath());
        break;
      case Method:
        args.add("--filter");
        args.add(testRunnerSettings.getMethodName());
        args.add(testRunnerSettings.getClassName());
        args.add(testRunnerSettings.getFilePath());
        break;
    }

    return args;
  }
}
