/*
 * Runs a PHPUnit local run configuration through ParaTest when the executor with id
 * "PhpParaTestExecutor" is chosen. canRun accepts only a PhpUnitLocalRunConfiguration whose scope
 * is Directory or XML and that has no test patterns. It also needs a ParaTest path, taken from the
 * runner settings or else from the project's PHPUnit settings. doExecute unwraps the run profile,
 * builds the command with createParaTestCommand, runs the configuration's state with that command
 * and shows the result in a run tab. createParaTestCommand saves open documents, turns ParaTest on
 * in the runner settings, fills a missing path and hands the settings back before building the
 * command.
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

public class PhpParaTestRunner extends GenericProgramRunner<RunnerSettings> {

  /**
   * Scopes that canRun accepts; with any other scope it returns false and the ParaTest executor is
   * not offered for the configuration.
   */
  public static final Set<PhpUnitTestRunnerSettings.Scope> SUPPORTED_SCOPES =
    Set.of(PhpUnitTestRunnerSettings.Scope.Directory, PhpUnitTestRunnerSettings.Scope.XML);

  @Override
  public @NotNull String getRunnerId() {
    return "PhpParaTestRunner";
  }

  @Override
  public boolean canRun(@NotNull final String executorId, @NotNull final RunProfile profile) {
    // Any other executor id makes this runner decline, so it serves only the ParaTest executor.
    if (!executorId.equals("PhpParaTestExecutor")) {
      return false;
    }

    PhpUnitLocalRunConfiguration phpProfile = ObjectUtils.tryCast(profile, PhpUnitLocalRunConfiguration.class);
    if (phpProfile == null) {
      return false;
    }
    PhpUnitTestRunnerSettings settings = phpProfile.getSettings().getTestRunnerSettings();
    // A run narrowed by test patterns is declined even when its scope is supported.
    if (!SUPPORTED_SCOPES.contains(settings.getScope()) || !settings.getTestPatterns().isEmpty()) {
      return false;
    }
    // A path set in the runner settings is enough; otherwise the runner is offered only if the
    // project settings for the configuration's interpreter, or the local settings when it has
    // none, give a non-empty path.
    if (StringUtil.isNotEmpty(settings.getParaTestPath())) {
      return true;
    }
    PhpInterpreter interpreter = phpProfile.getInterpreter();
    return StringUtil.isNotEmpty(getParaTestPath(phpProfile.getProject(), interpreter));
  }

  @Override
  protected @Nullable RunContentDescriptor doExecute(@NotNull final RunProfileState state, @NotNull final ExecutionEnvironment environment)
    throws ExecutionException {
    // The environment's profile must be a holder that wraps a PhpUnitLocalRunConfiguration; both
    // failures raise the same "not supported" error.
    PhpRunConfigurationHolder phpProfile = ObjectUtils.tryCast(environment.getRunProfile(), PhpRunConfigurationHolder.class);
    if (phpProfile == null) {
      throw new ExecutionException(PhpBundle.message("paratest.is.not.supported.for.selected.run.profile"));
    }
    PhpUnitLocalRunConfiguration runConfiguration = ObjectUtils.tryCast(phpProfile.getRunConfiguration(), PhpUnitLocalRunConfiguration.class);
    if (runConfiguration == null) {
      throw new ExecutionException(PhpBundle.message("paratest.is.not.supported.for.selected.run.profile"));
    }
    PhpCommandSettings command = createParaTestCommand(runConfiguration, false);
    // The ParaTest command is handed to checkAndGetState so the state runs it, and this runner is
    // passed to execute; a null result is turned into an ExecutionException instead of showing an
    // empty tab.
    ExecutionResult executionResult = runConfiguration.checkAndGetState(environment, command).execute(environment.getExecutor(), this);
    if (executionResult == null) {
      throw new ExecutionException(PhpBundle.message("execution.result.is.null"));
    }
    // Passing the content to reuse lets an earlier run tab be replaced rather than always opening
    // a new one.
    return new RunContentBuilder(executionResult, environment).showRunContent(environment.getContentToReuse());
  }

  /**
   * Shared by doExecute with debug false; the debug flag is only forwarded to createCommand.
   */
  static @NotNull PhpCommandSettings createParaTestCommand(@NotNull final PhpUnitLocalRunConfiguration runConfiguration, final boolean debug)
    throws ExecutionException {
    // Unsaved editor changes are written to disk first, so the external ParaTest process reads the
    // current test sources.
    FileDocumentManager.getInstance().saveAllDocuments();
    PhpInterpreter interpreter = runConfiguration.getInterpreter();
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
    }
    PhpUnitRunConfigurationSettings settings = ObjectUtils.tryCast(runConfiguration.getSettings(), PhpUnitRunConfigurationSettings.class);
    if (settings == null) {
      throw new ExecutionException(PhpBundle.message("paratest.is.not.supported.for.selected.run.profile"));
    }
    PhpUnitTestRunnerSettings runnerSettings = settings.getTestRunnerSettings();
    runnerSettings.setUseParaTest(true);
    // A path already in the runner settings is kept; only an empty one is filled, and the lookup
    // may still yield null when no settings define a path.
    if (StringUtil.isEmpty(runnerSettings.getParaTestPath())) {
      runnerSettings.setParaTestPath(getParaTestPath(runConfiguration.getProject(), interpreter));
    }
    settings.setTestRunnerSettings(runnerSettings);
    // No extra environment variables and no extra arguments are added to the command.
    PhpCommandSettings command = runConfiguration.createCommand(interpreter, settings, Collections.emptyMap(), Collections.emptyList(), debug);
    return command;
  }

  /**
   * Returns either null or a non-empty path: a missing settings object and an empty ParaTest path
   * both give null, which lets canRun treat the two cases alike.
   */
  private static @Nullable String getParaTestPath(@NotNull Project project, @Nullable PhpInterpreter interpreter) {
    PhpUnitSettingsManager settingsManager = PhpUnitSettingsManager.getInstance(project);
    PhpUnitSettings phpUnitSettings = interpreter != null ? settingsManager.getSettingsByInterpreter(interpreter)
                                                          : settingsManager.getLocalSettings();

    if (phpUnitSettings == null) return null;

    if (StringUtil.isEmpty(phpUnitSettings.getParaTestPath())) return null;

    return phpUnitSettings.getParaTestPath();
  }
}
