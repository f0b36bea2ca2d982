package com.jetbrains.php.phpunit.coverage;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunConfigurationHolder;
import com.jetbrains.php.testFramework.run.PhpTestRunConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a PHP test configuration with coverage: picks a report file, lets the subclass build the coverage
 * arguments and the state that runs with them, runs that state and hands the report to the coverage
 * system when the run ends.
 */
public abstract class PhpCoverageRunner extends GenericProgramRunner<RunnerSettings> {
  @Override
  public void execute(@NotNull ExecutionEnvironment env) throws ExecutionException {
    PhpRunConfigurationHolder<?> holder = (PhpRunConfigurationHolder<?>)env.getRunProfile();
    PhpInterpreter interpreter = holder.getRunConfiguration() instanceof PhpTestRunConfiguration testConfiguration
                                 ? testConfiguration.getInterpreter()
                                 : PhpProjectConfigurationFacade.getInstance(env.getProject()).getInterpreter();
    if (interpreter == null) {
      throw new ExecutionException("No PHP interpreter is configured");
    }
    String localCoverage;
    try {
      localCoverage = Files.createTempFile("coverage", ".xml").toString();
    }
    catch (IOException e) {
      throw new ExecutionException(e.getMessage());
    }
    // The report is written where the interpreter runs: the local path, or where the remote
    // interpreter's result manager puts it and copies it back from.
    PhpCoverageResultManager resultManager = PhpCoverageResultManager.getCoverageResultManager(interpreter.getPhpSdkAdditionalData());
    String targetCoverage = resultManager.processCoverageFile(localCoverage);
    // The coverage system reads the local report when the run ends.
    PhpRunConfiguration<?> runConfiguration = holder.getRunConfiguration();
    CoverageEnabledConfiguration coverage = CoverageEnabledConfiguration.getOrCreate(runConfiguration);
    if (coverage != null) {
      coverage.setCoverageFilePath(localCoverage);
    }
    RunProfileState state = createState(env, interpreter, holder, createCoverageArguments(targetCoverage), localCoverage, targetCoverage);
    RunContentDescriptor descriptor = state == null ? null : doExecute(state, env);
    if (descriptor != null && descriptor.getProcessHandler() != null) {
      resultManager.attachToProcess(env.getProject(), runConfiguration, descriptor.getProcessHandler(), env.getRunnerSettings());
    }
    // As the platform's runners do: whoever started the run hears of what it showed.
    if (env.getCallback() != null) env.getCallback().processStarted(descriptor);
  }

  protected abstract RunProfileState createState(@NotNull ExecutionEnvironment env,
                                                 @NotNull PhpInterpreter interpreter,
                                                 PhpRunConfigurationHolder runConfigurationHolder,
                                                 List<String> coverageArguments,
                                                 String localCoverage,
                                                 String targetCoverage) throws ExecutionException;

  @NotNull
  protected abstract List<String> createCoverageArguments(@Nullable String targetCoverage);

  /**
   * Maps the report's local path to where the interpreter writes it, when the two differ.
   */
  protected static void setAdditionalMapping(@Nullable String localCoverage, @Nullable String targetCoverage,
                                             @NotNull PhpCommandSettings settings) {
    if (localCoverage != null && targetCoverage != null && !localCoverage.equals(targetCoverage)) {
      settings.setAdditionalMapping(new PathMappingSettings.PathMapping(localCoverage, targetCoverage));
    }
  }
}
