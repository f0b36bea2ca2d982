package com.jetbrains.php.codeception.coverage;

import com.intellij.coverage.CoverageRunner;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.jetbrains.php.codeception.run.CodeceptionRunConfiguration;

/**
 * Coverage settings of a Codeception run; its report is read by the runner of Codeception's
 * coverage runs.
 */
public class CodeceptionCoverageEnabledConfiguration extends CoverageEnabledConfiguration {
  public CodeceptionCoverageEnabledConfiguration(CodeceptionRunConfiguration configuration) {
    super(configuration);
    setCoverageRunner(CoverageRunner.getInstance(CodeceptionCoverageProgramRunner.class));
  }
}
