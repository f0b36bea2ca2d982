/*
 * Builds the Codeception command line for the shared PHP test runner. prepareCommand checks the
 * version, points the command at the bundled codeception.php helper script, adds the "run"
 * subcommand with fixed flags and passes the real executable path through an environment variable.
 * The scope methods then append the target: a suite name, or a directory, file or file-and-method
 * path relative to the working directory. The handler keeps no state, so one shared instance
 * serves every configuration.
 */
package com.jetbrains.php.codeception.run;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.codeception.CodeceptionBundle;
import com.jetbrains.php.codeception.CodeceptionFrameworkType;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeceptionRunConfigurationHandler implements PhpTestRunConfigurationHandler {
  /**
   * Names the environment variable that carries the real executable path to the helper script,
   * which replaces it as the command's script.
   */
  private static final String HELPER_ENV_EXE = "IDE_CODECEPTION_EXE";
  private static final CodeceptionRunConfigurationHandler ourInstance = new CodeceptionRunConfigurationHandler();

  public static CodeceptionRunConfigurationHandler getInstance() {
    return ourInstance;
  }

  @NotNull
  @Override
  public String getConfigFileOption() {
    // The option placed before the configuration file path on the command line.
    return "-c";
  }

  @Override
  public void prepareCommand(@NotNull final Project project,
                             @NotNull final PhpCommandSettings command,
                             @NotNull final String exe,
                             @Nullable final String version) throws ExecutionException {
    // A null or empty version skips the check; "2.1.9" compares below "2.2.0" and is refused,
    // while "2.2.0" itself is accepted.
    if (StringUtil.isNotEmpty(version) && PhpTestFrameworkVersionDetector.versionCompare(version, "2.2.0") < 0) {
      throw new ExecutionException(CodeceptionBundle.message("php.codeception.run.version.is.not.supported"));
    }

    final String script = PhpExecutionUtil
      .getHelperScriptFile(project, "codeception.php", command, CodeceptionRunConfigurationHandler.class);
    // An empty result means the helper script is unavailable, and the error message names the
    // framework in both of its slots.
    if (StringUtil.isEmpty(script)) {
      final PhpTestFrameworkType type = CodeceptionFrameworkType.getInstance();
      final String name = type.getDisplayName();
      final String message =
        PhpBundle.message("php.interpreter.base.configuration.interpreter.is.invalid", new Object[]{name + " tests", name});
      throw new ExecutionException(message);
    }

    // The helper script runs in place of the executable, which reaches it only through
    // HELPER_ENV_EXE.
    command.setScript(script, false);

    command.addArgument("run");
    // The report options are added only for a known version of at least 2.2.6, so "2.2.5" or an
    // unknown version gets just "run", "--no-ansi" and "--no-interaction".
    if (StringUtil.isNotEmpty(version) && PhpTestFrameworkVersionDetector.versionCompare(version, "2.2.6") >= 0) {
      command.addArgument("--report");
      command.addArgument("-o");
      command.addArgument("reporters: report: PhpStorm_Codeception_ReportPrinter");
    }

    // Turns off colored output and interactive prompts.
    command.addArgument("--no-ansi");
    command.addArgument("--no-interaction");

    command.addEnv(HELPER_ENV_EXE, exe);
  }

  @Override
  public void runType(@NotNull final Project project,
                      @NotNull final PhpCommandSettings command,
                      @NotNull final String type,
                      @NotNull final String workingDirectory) throws ExecutionException {
    // A suite such as "unit" becomes a positional argument after "run"; "All" leaves the suite
    // choice to the tool.
    if (!"All".equals(type)) {
      command.addArgument(type);
    }
  }

  @Override
  public void runDirectory(@NotNull final Project project,
                           @NotNull final PhpCommandSettings command,
                           @NotNull final String directory,
                           @NotNull final String workingDirectory) {
    // Directories and files are passed relative to the working directory, so the same settings
    // work whatever that directory is.
    command.addRelativePathArgument(directory, workingDirectory);
  }

  @Override
  public void runFile(@NotNull final Project project,
                      @NotNull final PhpCommandSettings command,
                      @NotNull final String file,
                      @NotNull final String workingDirectory) {
    command.addRelativePathArgument(file, workingDirectory);
  }

  @Override
  public void runMethod(@NotNull final Project project,
                        @NotNull final PhpCommandSettings command,
                        @NotNull final String filePath,
                        @NotNull final String methodName,
                        @NotNull final String workingDirectory) {
    // The method is added as a colon suffix, e.g. tests/unit/UserTest.php with testLogin becomes
    // tests/unit/UserTest.php:testLogin relative to the working directory.
    command.addRelativePathArgument(filePath, workingDirectory, ":" + methodName);
  }
}
