package com.jetbrains.php.codeception.coverage;

import com.intellij.coverage.CoverageRunner;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.jetbrains.php.codeception.run.CodeceptionRunConfiguration;
import com.jetbrains.php.phpunit.coverage.PhpUnitCoverageRunner;

/**
 * Coverage settings of a Codeception run; its clover report is read by the same coverage runner as
 * PHPUnit's.
 */
public class CodeceptionCoverageEnabledConfiguration extends CoverageEnabledConfiguration {
  public CodeceptionCoverageEnabledConfiguration(CodeceptionRunConfiguration configuration) {
    super(configuration);
    setCoverageRunner(CoverageRunner.getInstance(PhpUnitCoverageRunner.class));
  }
}
