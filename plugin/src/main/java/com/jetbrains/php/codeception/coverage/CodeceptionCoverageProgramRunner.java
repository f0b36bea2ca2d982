/*
 * Runs Codeception run configurations under the Coverage executor with a command that asks
 * Codeception for XML coverage. createCoverageArguments builds the flags. createState builds the
 * run configuration's command with the coverage arguments it receives, then imports the
 * configuration's command-line settings. It then adds the mapping between local and target
 * coverage paths and lets the run configuration produce the state.
 */
package com.jetbrains.php.codeception.coverage;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeception.run.CodeceptionRunConfiguration;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.phpunit.coverage.PhpCoverageRunner;
import com.jetbrains.php.run.PhpRunConfigurationHolder;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see CodeceptionCoverageEngine
 */
public class CodeceptionCoverageProgramRunner extends PhpCoverageRunner {
  /**
   * Returned by getRunnerId to identify this runner.
   */
  public static final String ID = "CodeceptionCoverageRunner";

  private static final String COVERAGE_XML_ARGUMENT = "--coverage-xml";
  private static final String COVERAGE_QUIET_ARGUMENT = "--quiet";

  @NotNull
  @Override
  public String getRunnerId() {
    return ID;
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Both conditions must hold: the executor id must equal "Coverage" exactly, and the profile
    // must be a Codeception run configuration.
    return executorId.equals("Coverage") && profile instanceof CodeceptionRunConfiguration;
  }

  @Override
  protected RunProfileState createState(@NotNull ExecutionEnvironment env,
                                        @NotNull PhpInterpreter interpreter,
                                        PhpRunConfigurationHolder runConfigurationHolder,
                                        List<String> coverageArguments,
                                        String localCoverage,
                                        String targetCoverage) throws ExecutionException {
    // These casts require the holder to carry a Codeception run configuration and test-run
    // settings, and anything else throws ClassCastException.
    CodeceptionRunConfiguration runConfiguration = (CodeceptionRunConfiguration)runConfigurationHolder.getRunConfiguration();
    PhpTestRunConfigurationSettings configurationSettings = (PhpTestRunConfigurationSettings)runConfigurationHolder.getSettings();

    // Builds the base command with no extra environment variables and with the coverage arguments
    // included.
    final PhpCommandSettings settings = runConfiguration.createCommand(interpreter, Collections.<String, String>emptyMap(), coverageArguments,
                                                                       false);

    // The configuration's own command-line settings are applied after the command exists, resolved
    // against that command's working directory.
    settings.importCommandLineSettings(configurationSettings.getCommandLineSettings(), settings.getWorkingDirectory());

    setAdditionalMapping(localCoverage, targetCoverage, settings);

    // Delegates state creation to the run configuration, passing the prepared command settings
    // instead of building a fresh command.
    return runConfiguration.getState(env, settings, null);
  }

  @NotNull
  @Override
  protected List<String> createCoverageArguments(@Nullable String targetCoverage) {
    // Example: a targetCoverage of "/tmp/cov.xml" gives [--coverage-xml, /tmp/cov.xml, --quiet],
    // and with null the path is skipped, giving [--coverage-xml, --quiet].
    List<String> result = new ArrayList<String>();
    result.add(COVERAGE_XML_ARGUMENT);
    ContainerUtil.addIfNotNull(result, targetCoverage);
    result.add(COVERAGE_QUIET_ARGUMENT);
    return result;
  }
}
