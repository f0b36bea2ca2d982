/*
 * Coverage settings for a PHPUnit local run configuration, which are bound to the PHPUnit coverage
 * runner as soon as they are constructed.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageRunner;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;

public class PhpUnitCoverageEnabledConfiguration extends CoverageEnabledConfiguration {
  public PhpUnitCoverageEnabledConfiguration(PhpUnitLocalRunConfiguration configuration) {
    super(configuration);
    // The runner is looked up as a registered singleton by its class.
    setCoverageRunner(CoverageRunner.getInstance(PhpUnitCoverageRunner.class));
  }
}
