/*
 * Turns a Behat test run into a PHP command line. prepareCommand makes the behat.php helper the
 * script and passes the user's Behat executable to it in the IDE_BEHAT_EXE environment variable.
 * The run methods then append what to run as path arguments relative to the working directory, and
 * runs by type are rejected. One shared instance serves every caller, and the class holds no
 * mutable state.
 */
package com.jetbrains.php.behat.run;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.behat.BehatBundle;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;

/**
 * Builds the Behat command line: the IDE's behat.php helper runs the user's Behat, which reports
 * in the format the test console reads; a scenario is chosen as "feature-file:line".
 */
public class BehatRunConfigurationHandler implements PhpTestRunConfigurationHandler {
  /**
   * The class is stateless, so getInstance always returns this one object.
   */
  private static final BehatRunConfigurationHandler ourInstance = new BehatRunConfigurationHandler();
  /**
   * Names the environment variable through which the helper script receives the Behat executable
   * path.
   */
  private static final String BEHAT_HELPER_ENV_EXE = "IDE_BEHAT_EXE";

  public static BehatRunConfigurationHandler getInstance() {
    return ourInstance;
  }

  @NotNull
  @Override
  public String getConfigFileOption() {
    return BehatRunnerOptions.CONFIG_OPTION;
  }

  @Override
  public void prepareCommand(@NotNull Project project,
                             @NotNull PhpCommandSettings command,
                             @NotNull String exe,
                             @Nullable String version) throws ExecutionException {
    // Resolves the helper script path for this command; an empty result stops the run with an
    // invalid-interpreter error that names Behat tests.
    String scriptFile = PhpExecutionUtil.getHelperScriptFile(project, BehatUtil.BEHAT_HELPER_SCRIPT_NAME, command,
                                                             BehatRunConfigurationHandler.class);
    if (StringUtil.isEmpty(scriptFile)) {
      String name = BehatBundle.message("php.behat.run.display.name");
      throw new ExecutionException(PhpBundle.message("php.interpreter.base.configuration.interpreter.is.invalid", name + " tests", name));
    }
    // The helper becomes the script and the real executable goes only into the environment, so
    // Behat is started through the helper rather than directly.
    command.setScript(scriptFile, false);
    command.addEnv(BEHAT_HELPER_ENV_EXE, exe);
  }

  @Override
  public void runType(@NotNull Project project,
                      @NotNull PhpCommandSettings command,
                      @NotNull String type,
                      @NotNull String workingDirectory) throws ExecutionException {
    // Behat has no run-by-type mode, so every such request fails with an unsupported-type error.
    throw new ExecutionException(PhpBundle.message("php.test.framework.validation.run.configuration.unsupported.type", type));
  }

  @Override
  public void runDirectory(@NotNull Project project,
                           @NotNull PhpCommandSettings command,
                           @NotNull String directory,
                           @NotNull String workingDirectory) {
    // Behat takes a directory or a feature file as a plain path argument.
    command.addRelativePathArgument(directory, workingDirectory);
  }

  @Override
  public void runFile(@NotNull Project project,
                      @NotNull PhpCommandSettings command,
                      @NotNull String file,
                      @NotNull String workingDirectory) {
    command.addRelativePathArgument(file, workingDirectory);
  }

  @Override
  public void runMethod(@NotNull Project project,
                        @NotNull PhpCommandSettings command,
                        @NotNull String filePath,
                        @NotNull String methodName,
                        @NotNull String workingDirectory) {
    // For Behat the method name is a scenario name; Behat selects a scenario by the line of its
    // keyword. The run configuration's validator has checked that the scenario exists; should it be
    // gone by now, the whole feature file runs.
    PsiFile file = PhpRunUtil.findPsiFile(project, filePath);
    // With no PSI file for the path, or no scenario of that name, scenario is null.
    GherkinStepsHolder scenario = file == null ? null : BehatUtil.findScenarioByName(file, methodName);
    if (scenario == null) {
      command.addRelativePathArgument(filePath, workingDirectory);
      return;
    }
    command.addRelativePathArgument(filePath, workingDirectory, ":" + BehatUtil.getScenarioStartLine(project, scenario));
  }
}
