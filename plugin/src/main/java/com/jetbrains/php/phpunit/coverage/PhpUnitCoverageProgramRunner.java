/*
 * Supplies the PHPUnit-specific steps of a coverage run. canRun limits this runner to the Coverage
 * executor and PhpUnitLocalRunConfiguration. createCoverageArguments asks PHPUnit for a clover
 * report at the target path. createState builds the PHPUnit command with those arguments, turns on
 * Xdebug's coverage mode and maps the report path, then lets the configuration check the command
 * and return the state.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;
import com.jetbrains.php.phpunit.PhpUnitTestRunnerOptions;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.PhpRunConfigurationHolder;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a PHPUnit configuration with the Run with Coverage executor: PHPUnit writes a clover report
 * (with Xdebug in its coverage mode), which PhpUnitCoverageRunner reads when the run ends.
 *
 * @see PhpUnitCoverageEngine
 */
public class PhpUnitCoverageProgramRunner extends PhpCoverageRunner {
  @NotNull
  @Override
  public String getRunnerId() {
    return "PhpUnitCoverageProgramRunner";
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Any other executor id or configuration type is refused.
    return executorId.equals("Coverage") && profile instanceof PhpUnitLocalRunConfiguration;
  }

  @Override
  protected RunProfileState createState(@NotNull ExecutionEnvironment env,
                                        @NotNull PhpInterpreter interpreter,
                                        PhpRunConfigurationHolder runConfigurationHolder,
                                        List<String> coverageArguments,
                                        String localCoverage,
                                        String targetCoverage) throws ExecutionException {
    PhpUnitLocalRunConfiguration runConfiguration = (PhpUnitLocalRunConfiguration)runConfigurationHolder.getRunConfiguration();
    PhpCommandSettings settings = runConfiguration.createCommand(interpreter, runConfiguration.getSettings(),
                                                                 Collections.emptyMap(), coverageArguments, false);
    // Setting xdebug.mode to coverage as an interpreter configuration option lets Xdebug collect
    // the line coverage that PHPUnit reports.
    settings.addConfigurationOptions(List.of(new PhpConfigurationOption("xdebug.mode", "coverage")));
    // A mapping is added only when the interpreter writes the report somewhere other than the
    // local temp file.
    setAdditionalMapping(localCoverage, targetCoverage, settings);
    return runConfiguration.checkAndGetState(env, settings);
  }

  @NotNull
  @Override
  protected List<String> createCoverageArguments(@Nullable String targetCoverage) {
    // A null target passes no report option. Otherwise the clover option is followed by the path,
    // so a target of /tmp/coverage1.xml gives [COVERAGE_CLOVER, /tmp/coverage1.xml].
    return targetCoverage == null ? List.of() : List.of(PhpUnitTestRunnerOptions.COVERAGE_CLOVER, targetCoverage);
  }
}
