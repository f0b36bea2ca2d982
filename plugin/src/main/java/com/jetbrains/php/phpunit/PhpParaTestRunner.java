/*
 * Runs local PHPUnit run configurations through ParaTest when the ParaTest executor is used.
 * canRun accepts a configuration only when its scope is a directory or an XML configuration and it
 * has no test patterns. It also requires a ParaTest path, taken either from the run configuration
 * or from the interpreter's PHPUnit settings. doExecute builds the command with
 * createParaTestCommand, passes it to the configuration's checkAndGetState, executes the resulting
 * state and shows the output in run content. createParaTestCommand writes ParaTest flags and a
 * resolved path back into the configuration's settings before building the command line.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.RunContentBuilder;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.PhpRunConfigurationHolder;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpParaTestRunner extends GenericProgramRunner<RunnerSettings> {
  /**
   * canRun returns false for any scope not in this set.
   */
  public static final Set<PhpUnitTestRunnerSettings.Scope> SUPPORTED_SCOPES =
    Set.of(PhpUnitTestRunnerSettings.Scope.Directory, PhpUnitTestRunnerSettings.Scope.XML);

  @Override
  public @NotNull String getRunnerId() {
    return "PhpParaTestRunner";
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    if (!executorId.equals(PhpParaTestExecutor.EXECUTOR_ID)) {
      return false;
    }

    PhpUnitLocalRunConfiguration phpProfile = ObjectUtils.tryCast(profile, PhpUnitLocalRunConfiguration.class);
    if (phpProfile == null) return false;

    PhpUnitTestRunnerSettings settings = phpProfile.getSettings().getTestRunnerSettings();
    // Any non-empty test pattern list also rules out ParaTest, even within a supported scope.
    if (!SUPPORTED_SCOPES.contains(settings.getScope()) ||
        !settings.getTestPatterns().isEmpty()) {
      return false;
    }

    // ParaTest path configured explicitly in the run configuration
    if (StringUtil.isNotEmpty(settings.getParaTestPath())) return true;

    // Otherwise fall back to the ParaTest path from the PHPUnit settings of the interpreter
    var interpreter = phpProfile.getInterpreter();
    // The working directory is used only as the location context when looking up the interpreter's
    // PHPUnit settings.
    var workingDir = phpProfile.findWorkingDirectory(null, interpreter);
    return StringUtil.isNotEmpty(getParaTestPath(phpProfile.getProject(), interpreter, workingDir));
  }

  @Override
  protected @Nullable RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment)
    throws ExecutionException {
    // The profile has to pass two casts: it must be a run configuration holder, and the
    // configuration it wraps must be a local PHPUnit configuration. Either failure raises the same
    // error.
    PhpRunConfigurationHolder phpProfile = ObjectUtils.tryCast(environment.getRunProfile(), PhpRunConfigurationHolder.class);
    if (phpProfile == null) {
      throw new ExecutionException(PhpBundle.message("paratest.is.not.supported.for.selected.run.profile"));
    }

    PhpUnitLocalRunConfiguration runConfiguration = ObjectUtils.tryCast(phpProfile.getRunConfiguration(), PhpUnitLocalRunConfiguration.class);
    if (runConfiguration == null) {
      throw new ExecutionException(PhpBundle.message("paratest.is.not.supported.for.selected.run.profile"));
    }

    PhpCommandSettings command = createParaTestCommand(runConfiguration, false);
    RunProfileState profileState = runConfiguration.checkAndGetState(environment, command);
    // A null state makes the run end quietly, with no content shown.
    if (profileState == null) return null;

    ExecutionResult executionResult = profileState.execute(environment.getExecutor(), this);
    // A null execution result is turned into an error rather than returning a null descriptor.
    if (executionResult == null) throw new ExecutionException(PhpBundle.message("execution.result.is.null"));

    RunContentBuilder contentBuilder = new RunContentBuilder(executionResult, environment);
    // Passes the content to reuse, so a rerun can replace the previous run's tab instead of
    // opening a new one.
    return contentBuilder.showRunContent(environment.getContentToReuse());
  }

  public static @NotNull PhpCommandSettings createParaTestCommand(@NotNull PhpUnitLocalRunConfiguration runConfiguration,
                                                                  boolean debug) throws ExecutionException {
    // Saves every open document first, so the test process reads the current editor contents from
    // disk.
    FileDocumentManager.getInstance().saveAllDocuments();
    PhpInterpreter interpreter = runConfiguration.getInterpreter();
    // A configuration without an interpreter cannot build a command, so this fails immediately.
    if (interpreter == null) throw new ExecutionException(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);

    PhpUnitLocalRunConfiguration.Settings settings = runConfiguration.getSettings();
    if (settings == null) throw new ExecutionException(PhpBundle.message("paratest.is.not.supported.for.selected.run.profile"));

    PhpUnitTestRunnerSettings runnerSettings = settings.getTestRunnerSettings();
    // The settings object is modified: ParaTest is turned on and, when no explicit path is set,
    // the path found in the interpreter's PHPUnit settings is stored. That path may still be null.
    runnerSettings.setUseParaTest(true);
    if (StringUtil.isEmpty(runnerSettings.getParaTestPath())) {
      var workingDir = runConfiguration.findWorkingDirectory(null, interpreter);
      var paratestPath = getParaTestPath(runConfiguration.getProject(), interpreter, workingDir);
      runnerSettings.setParaTestPath(paratestPath);
    }

    // Stores the updated runner settings back into the configuration settings before createCommand
    // reads them.
    settings.setTestRunnerSettings(runnerSettings);

    // The debug flag is passed through unchanged; doExecute always passes false.
    return runConfiguration.createCommand(interpreter, settings, Collections.emptyMap(), Collections.emptyList(), debug);
  }

  /**
   * Returns null, never an empty string, when no PHPUnit settings exist or their ParaTest path is
   * empty. For example, a stored path of "" yields null, and canRun then treats ParaTest as
   * unavailable.
   */
  private static @Nullable String getParaTestPath(@NotNull Project project,
                                                  @Nullable PhpInterpreter interpreter,
                                                  @Nullable VirtualFile locationContext) {
    PhpUnitSettingsManager settingsManager = PhpUnitSettingsManager.getInstance(project);
    // With no interpreter, the local PHPUnit settings for the location are used instead of
    // interpreter-specific ones.
    PhpUnitSettings phpUnitSettings = interpreter != null
                                      ? settingsManager.getSettingsByInterpreter(interpreter, locationContext)
                                      : settingsManager.getLocalSettings(locationContext);
    if (phpUnitSettings == null) return null;

    if (StringUtil.isEmpty(phpUnitSettings.getParaTestPath())) return null;

    return phpUnitSettings.getParaTestPath();
  }
}
